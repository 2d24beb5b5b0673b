package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function1

/**
 * Passes the draft id straight through; no lookup or validation happens here.
 */
internal class DeleteDraftRef30(private val receiver: MainViewModel) : Function1<String, Unit> {
    override fun invoke(draftId: String) {
        receiver.deleteDraft(draftId)
    }
}
