package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function1

/**
 * Identical behaviour to the other togglePresetSelection wrappers; it holds only the receiver.
 */
internal class TogglePresetSelectionRef46(private val receiver: MainViewModel) : Function1<PresetListItem, Unit> {
    override fun invoke(task: PresetListItem) {
        receiver.togglePresetSelection(task)
    }
}
