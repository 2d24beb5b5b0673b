/*
 * Pairs a package name with its version name and Long version code.
 */
package com.bravovo.cloud

data class CameraFact(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
)
