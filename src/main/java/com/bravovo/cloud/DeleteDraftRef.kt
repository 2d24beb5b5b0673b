/*
 * Wraps a MainViewModel as a String-taking function that passes the draft id to deleteDraft.
 */
package com.bravovo.cloud

internal class DeleteDraftRef(private val receiver: MainViewModel) : (String) -> Unit {
    override fun invoke(draftId: String) {
        receiver.deleteDraft(draftId)
    }
}
