/*
 * Immutable state for a community preset screen: progress flags, like, favorite and follow status,
 * counts, and an optional message.
 */
package com.bravovo.cloud

data class CommunityUiState(
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val isLiked: Boolean = false,
    val isFavorited: Boolean = false,
    val isFollowingAuthor: Boolean = false,
    val isOwnPreset: Boolean = false,
    val likeCount: Long = 0,
    val favoriteCount: Long = 0,
    val message: String? = null,
)
