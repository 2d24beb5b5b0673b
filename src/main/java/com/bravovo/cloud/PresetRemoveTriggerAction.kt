/*
 * Removes its captured preset and, when that preset is the only one selected, first hides the
 * selected view.
 */
package com.bravovo.cloud

import androidx.compose.runtime.MutableState

internal class PresetRemoveTriggerAction(
    private val selected: List<PresetListItem>,
    private val onRemove: (PresetListItem) -> Unit,
    private val preset: PresetListItem,
    private val showSelected: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // This checks the list captured when the action was created, so the action must be rebuilt
        // whenever the selection changes.
        if (selected.size == 1) {
            showSelected.value = false
        }
        onRemove(preset)
    }
}
