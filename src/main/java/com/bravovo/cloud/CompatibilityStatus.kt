/*
 * Compatibility outcomes; fromWire matches exact, case-sensitive constant names and throws
 * IllegalArgumentException for anything else.
 */
package com.bravovo.cloud

enum class CompatibilityStatus {
    VERIFIED,
    INCOMPATIBLE,
    UNVERIFIED,
    NOT_APPLICABLE;

    companion object {
        fun fromWire(value: String): CompatibilityStatus =
            entries.firstOrNull { status -> status.name == value }
                ?: throw IllegalArgumentException("未知兼容状态: $value")
    }
}
