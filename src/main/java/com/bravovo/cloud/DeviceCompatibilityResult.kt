/*
 * Bundles what one successful resolution recognized.
 */
package com.bravovo.cloud

data class DeviceCompatibilityResult(
    val device: RecognizedDevice,
    val camera: RecognizedCamera,
    val compatibility: CompatibilityConclusion,
)
