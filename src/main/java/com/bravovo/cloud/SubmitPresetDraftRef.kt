/*
 * Wraps a MainViewModel as a no-argument function that calls submitPresetDraft.
 */
package com.bravovo.cloud

internal class SubmitPresetDraftRef(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        receiver.submitPresetDraft()
    }
}
