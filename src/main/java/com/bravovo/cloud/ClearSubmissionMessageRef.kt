/*
 * Wraps a MainViewModel as a no-argument function that calls clearSubmissionMessage.
 */
package com.bravovo.cloud

internal class ClearSubmissionMessageRef(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        receiver.clearSubmissionMessage()
    }
}
