/*
 * Wraps a MainViewModel as a function that hands a DiscoveryFilter straight to loadPresets.
 */
package com.bravovo.cloud

internal class LoadPresetsRef(private val receiver: MainViewModel) : (DiscoveryFilter) -> Unit {
    override fun invoke(filter: DiscoveryFilter) {
        receiver.loadPresets(filter)
    }
}
