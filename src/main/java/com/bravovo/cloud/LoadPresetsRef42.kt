package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function1

/**
 * Loads with an explicit filter, unlike the argument-free refresh and load-more callbacks.
 */
internal class LoadPresetsRef42(private val receiver: MainViewModel) : Function1<DiscoveryFilter, Unit> {
    override fun invoke(filter: DiscoveryFilter) {
        receiver.loadPresets(filter)
    }
}
