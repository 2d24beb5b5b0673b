package com.bravovo.cloud

/**
 * Bound to one view model; each call forwards the item to it unchanged.
 */
internal class TogglePresetSelectionRef(private val receiver: MainViewModel) : (PresetListItem) -> Unit {
    override fun invoke(preset: PresetListItem) {
        receiver.togglePresetSelection(preset)
    }
}
