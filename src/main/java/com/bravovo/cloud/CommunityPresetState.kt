/*
 * Immutable snapshot of one preset's like, favorite, author-follow and ownership flags, plus its
 * like and favorite counts.
 */
package com.bravovo.cloud

data class CommunityPresetState(
    val presetUid: String,
    val authorUid: String,
    val isLiked: Boolean,
    val isFavorited: Boolean,
    val isFollowingAuthor: Boolean,
    val isOwnPreset: Boolean,
    val likeCount: Long,
    val favoriteCount: Long
)
