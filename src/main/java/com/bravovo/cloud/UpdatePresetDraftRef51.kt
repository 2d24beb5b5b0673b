package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function1

/**
 * Hands the whole draft object to the view model on every single call.
 */
internal class UpdatePresetDraftRef51(private val receiver: MainViewModel) : Function1<PresetAuthoringDraft, Unit> {
    override fun invoke(draft: PresetAuthoringDraft) {
        receiver.updatePresetDraft(draft)
    }
}
