/*
 * Wraps a MainViewModel as a no-argument function that calls loadPublishingDevices.
 */
package com.bravovo.cloud

internal class LoadPublishingDevicesRef(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        receiver.loadPublishingDevices()
    }
}
