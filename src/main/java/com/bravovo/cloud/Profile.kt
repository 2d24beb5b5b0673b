/*
 * Helpers that adjust reaction counters, merge history into a selection, and gate feedback.
 */
package com.bravovo.cloud

fun ProfileSummary.afterReactionChange(before: CommunityUiState, after: CommunityPresetState) = copy(
    favoriteCount = (favoriteCount + after.isFavorited.compareTo(before.isFavorited)).coerceAtLeast(0),
    likeCount = (likeCount + after.isLiked.compareTo(before.isLiked)).coerceAtLeast(0),
)

fun mergeHistorySelection(selected: List<PresetListItem>, history: List<DownloadHistoryItem>): List<PresetListItem> {
    val seen = selected.mapTo(linkedSetOf(), PresetListItem::presetUid)
    // Keeps the selected order and appends available history items whose presetUid is new, so
    // duplicates are dropped.
    return selected + history.filter { it.available && seen.add(it.presetUid) }.map {
        PresetListItem(it.presetUid, it.versionUid, it.name, it.author, "", emptyList(), "", emptyMap())
    }
}

fun feedbackEnabled(batchUid: String?, result: ImportResult?, submitting: Boolean, submitted: Boolean): Boolean =
    batchUid != null && result != null && !submitting && !submitted
