/*
 * Immutable value of a status and three uid strings, compared by value.
 */
package com.bravovo.cloud

data class LocalPresetDraftSaved(
    val status: String,
    val sourcePresetUid: String,
    val sourceVersionUid: String,
    val draftSubmissionUid: String,
)
