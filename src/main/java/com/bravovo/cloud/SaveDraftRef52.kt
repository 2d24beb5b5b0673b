package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * Callable with no arguments, so callers get no success signal from saving.
 */
internal class SaveDraftRef52(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        // The Boolean result of saveDraft is discarded.
        receiver.saveDraft()
    }
}
