package com.bravovo.cloud

/**
 * Bound to one view model; the name and signature must match deleteDraft exactly.
 */
internal class DeleteDraftFunction(
    viewModel: MainViewModel,
) : kotlin.jvm.functions.Function1<String, Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(
        1,
        viewModel,
        MainViewModel::class.java,
        "deleteDraft",
        "deleteDraft(Ljava/lang/String;)V",
        0,
    ) {
    override fun invoke(draftId: String) = (receiver as MainViewModel).deleteDraft(draftId)
}
