package com.bravovo.cloud

/**
 * Binds one preset to the selection toggle; invoking passes that preset.
 */
internal class PresetToggleAction(
    private val onToggleSelection: (PresetListItem) -> Unit,
    private val preset: PresetListItem,
) : () -> Unit {
    override fun invoke() {
        onToggleSelection(preset)
    }
}
