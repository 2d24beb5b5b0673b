package com.bravovo.cloud

/**
 * Bound to one view model; each call deletes that draft through it.
 */
internal class DeleteDraftFunction(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(draftId: String) = viewModel.deleteDraft(draftId)
}
