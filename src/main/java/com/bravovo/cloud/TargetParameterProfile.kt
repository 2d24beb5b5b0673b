package com.bravovo.cloud

/**
 * The camera's parameter capability profile: which raw parameter keys may be written, which must be
 * present, the ZIP size limit and the markers the generated preset carries.
 */
data class TargetParameterProfile(
    val profileVersion: String,
    val supportedRawParameterKeys: Set<String>,
    val requiredRawParameterKeys: Set<String>,
    val maxZipBytes: Int,
    val activePresent: Boolean,
    val timePresent: Boolean,
)
