/*
 * Wraps DeviceCompatibilityApi so callers can invoke it like a function to resolve compatibility
 * from device facts.
 */
package com.bravovo.cloud

class ResolveDeviceCompatibilityRef(
    private val receiver: DeviceCompatibilityApi,
) {
    suspend operator fun invoke(facts: AndroidDeviceFacts): DeviceCompatibilityResult =
        receiver.resolve(facts)
}
