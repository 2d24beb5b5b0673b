package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * Resets feedback state through the view model; this object holds no other state.
 */
internal class ClearFeedbackStateRef37(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.clearFeedbackState()
    }
}
