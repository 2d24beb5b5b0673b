/*
 * Wraps a MainViewModel as a function that hands a DiscoveryFilter straight to
 * updateDiscoveryFilter.
 */
package com.bravovo.cloud

internal class UpdateDiscoveryFilterRef(private val receiver: MainViewModel) : (DiscoveryFilter) -> Unit {
    override fun invoke(filter: DiscoveryFilter) {
        receiver.updateDiscoveryFilter(filter)
    }
}
