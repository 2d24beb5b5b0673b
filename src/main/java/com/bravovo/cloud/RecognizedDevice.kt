/*
 * Pairs a recognition status with a nullable device UID and a display name.
 */
package com.bravovo.cloud

data class RecognizedDevice(
    val status: RecognitionStatus,
    val deviceUid: String?,
    val displayName: String,
)
