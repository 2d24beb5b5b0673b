/*
 * Holds one device snapshot; camera is null when its package details could not be read.
 */
package com.bravovo.cloud

data class AndroidDeviceFacts(
    val manufacturer: String,
    val brand: String,
    val model: String,
    val codename: String,
    val osVersion: String,
    val sdkInt: Int,
    val camera: CameraFact?,
)
