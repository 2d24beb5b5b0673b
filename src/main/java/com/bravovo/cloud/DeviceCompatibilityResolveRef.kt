package com.bravovo.cloud

// Bound reference to DeviceCompatibilityApi.resolve, used when loading the use list.
internal val resolveDeviceCompatibility: suspend (AndroidDeviceFacts, String, String) -> DeviceCompatibilityResult =
    DeviceCompatibilityApi::resolve
