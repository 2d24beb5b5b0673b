package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * Zero-argument callback; each call forwards clearSubmissionMessage to the bound view model.
 */
internal class ClearSubmissionMessageRef56(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.clearSubmissionMessage()
    }
}
