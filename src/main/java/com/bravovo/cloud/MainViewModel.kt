package com.bravovo.cloud

fun PresetPage.toFeedState(): PresetFeedState.Ready =
    PresetFeedState.Ready(items, total, page, pageSize)

/**
 * A cached page is still shown after an error; the failure message appears only when nothing is
 * cached.
 */
fun feedStateAfterFailure(cached: PresetPage?, error: Throwable): PresetFeedState =
    cached?.toFeedState() ?: PresetFeedState.Failed(presetFailureMessage(error))

fun CommunityPresetState.toUiState(): CommunityUiState =
    CommunityUiState(
        isLiked = isLiked,
        isFavorited = isFavorited,
        isFollowingAuthor = isFollowingAuthor,
        isOwnPreset = isOwnPreset,
        likeCount = likeCount,
        favoriteCount = favoriteCount,
    )
