/*
 * Wraps a MainViewModel as a no-argument function that calls prepareSelectedPresets.
 */
package com.bravovo.cloud

internal class PrepareSelectedPresetsRef(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        receiver.prepareSelectedPresets()
    }
}
