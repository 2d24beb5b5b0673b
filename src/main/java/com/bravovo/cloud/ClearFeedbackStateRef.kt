/*
 * Wraps a MainViewModel as a no-argument function that calls clearFeedbackState.
 */
package com.bravovo.cloud

internal class ClearFeedbackStateRef(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        receiver.clearFeedbackState()
    }
}
