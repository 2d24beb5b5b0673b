/*
 * Pairs a recognition status with a nullable camera UID and a display name.
 */
package com.bravovo.cloud

data class RecognizedCamera(
    val status: RecognitionStatus,
    val cameraUid: String?,
    val displayName: String,
)
