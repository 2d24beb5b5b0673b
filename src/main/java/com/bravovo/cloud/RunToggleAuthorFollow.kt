package com.bravovo.cloud

internal suspend fun MainViewModel.runToggleAuthorFollow(
    token: String,
    authorUid: String,
    current: CommunityUiState
) {
    runCatching {
        CommunityApi.setFollow(
            token = token,
            authorUid = authorUid,
            follow = !current.isFollowingAuthor
        )
    }.onSuccess { follow ->
        val latest = mutableCommunityState.value
        // Builds on the latest state, not the snapshot passed in. The server's isFollowing wins
        // over the requested value.
        mutableCommunityState.value = latest.copy(
            isFollowUpdating = false,
            isFollowingAuthor = follow.isFollowing
        )
    }.onFailure { error ->
        handleCommunityFailure(error, token)
    }
}
