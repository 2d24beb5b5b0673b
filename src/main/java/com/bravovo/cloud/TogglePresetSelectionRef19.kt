package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function1

/**
 * Bound to one view model; each call forwards the item to it unchanged.
 */
internal class TogglePresetSelectionRef19(private val receiver: MainViewModel) : Function1<PresetListItem, Unit> {
    override fun invoke(task: PresetListItem) {
        receiver.togglePresetSelection(task)
    }
}
