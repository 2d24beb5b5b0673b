/*
 * Models detection progress: Loading before a result, Failed when facts are unreadable, Detected
 * when facts exist but resolution failed, Ready with full results.
 */
package com.bravovo.cloud

sealed interface DeviceCompatibilityState {
    data object Loading : DeviceCompatibilityState
    data class Detected(
        val facts: AndroidDeviceFacts,
        val platformMessage: String? = null,
    ) : DeviceCompatibilityState
    data class Ready(
        val facts: AndroidDeviceFacts,
        val result: DeviceCompatibilityResult,
    ) : DeviceCompatibilityState
    data class Failed(val message: String) : DeviceCompatibilityState
}
