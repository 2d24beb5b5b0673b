/*
 * Wraps a MainViewModel as a function that hands a PresetAuthoringDraft straight to
 * updatePresetDraft.
 */
package com.bravovo.cloud

internal class UpdatePresetDraftRef(private val receiver: MainViewModel) : (PresetAuthoringDraft) -> Unit {
    override fun invoke(draft: PresetAuthoringDraft) {
        receiver.updatePresetDraft(draft)
    }
}
