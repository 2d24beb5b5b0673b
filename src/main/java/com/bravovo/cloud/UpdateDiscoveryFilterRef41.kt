package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function1

/**
 * Forwards the filter object unchanged to the bound view model on each call.
 */
internal class UpdateDiscoveryFilterRef41(private val receiver: MainViewModel) : Function1<DiscoveryFilter, Unit> {
    override fun invoke(filter: DiscoveryFilter) {
        receiver.updateDiscoveryFilter(filter)
    }
}
