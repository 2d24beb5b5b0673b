package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function1

/**
 * Same forwarding as the other toggle wrappers; holds no state beyond the receiver.
 */
internal class TogglePresetSelectionRef3(private val receiver: MainViewModel) : Function1<PresetListItem, Unit> {
    override fun invoke(task: PresetListItem) {
        receiver.togglePresetSelection(task)
    }
}
