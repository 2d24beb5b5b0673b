/*
 * Zero-argument callback that opens its captured preset by passing the preset's uid to
 * onOpenPreset.
 */
package com.bravovo.cloud

internal class PresetOpenAction(
    private val onOpenPreset: (String) -> Unit,
    private val preset: PresetListItem,
) : () -> Unit {
    override fun invoke() {
        onOpenPreset(preset.presetUid)
    }
}
