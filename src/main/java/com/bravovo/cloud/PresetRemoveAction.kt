package com.bravovo.cloud

/**
 * Binds one preset to the removal callback; invoking passes that preset.
 */
internal class PresetRemoveAction(
    private val onRemoveSelected: (PresetListItem) -> Unit,
    private val preset: PresetListItem,
) : () -> Unit {
    override fun invoke() {
        onRemoveSelected(preset)
    }
}
