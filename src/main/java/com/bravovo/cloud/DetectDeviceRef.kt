/*
 * Wraps a MainViewModel as a no-argument function that calls detectDevice.
 */
package com.bravovo.cloud

internal class DetectDeviceRef(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        receiver.detectDevice()
    }
}
