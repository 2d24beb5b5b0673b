/*
 * Pairs a zip's file name with its raw bytes.
 */
package com.bravovo.cloud

data class GeneratedPresetZip(
    val filename: String,
    val bytes: ByteArray,
)
