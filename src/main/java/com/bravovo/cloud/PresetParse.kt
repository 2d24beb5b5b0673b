/*
 * Parsing ends in one of two outcomes: a ready draft or a rejection reason.
 */
package com.bravovo.cloud

sealed interface PresetParse {
    data class Ready(val draft: ParsedPresetDraft) : PresetParse
    data class Rejected(val reason: String) : PresetParse
}
