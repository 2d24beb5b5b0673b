/*
 * Enumerates device recognition outcomes and parses them from wire strings.
 */
package com.bravovo.cloud

enum class RecognitionStatus {
    RECOGNIZED,
    UNKNOWN,
    DISABLED,
    NOT_INSTALLED,
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive, so "recognized" throws IllegalArgumentException
         * rather than yielding RECOGNIZED.
         */
        fun fromWire(value: String): RecognitionStatus = entries
            .firstOrNull { it.name == value }
            ?: throw IllegalArgumentException("未知设备识别状态: $value")
    }
}
