package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * Takes no arguments; submitPresetDraft is called with nothing supplied by the caller.
 */
internal class SubmitPresetDraftRef55(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.submitPresetDraft()
    }
}
