/*
 * Result of a compatibility check: status and reason, plus optional rule, codec, size-limit and
 * parameter details.
 */
package com.bravovo.cloud

data class CompatibilityConclusion(
    val status: CompatibilityStatus,
    val ruleUid: String?,
    val ruleVersion: String?,
    val codecVersion: String?,
    val maxZipBytes: Int?,
    val reason: String,
    val parameterProfile: TargetParameterProfile? = null,
)
