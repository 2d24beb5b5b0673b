/*
 * Flips following of the author, using the passed-in state, and stores the server's answer in the
 * community state.
 */
package com.bravovo.cloud

internal suspend fun MainViewModel.toggleAuthorFollowTask(
    token: String,
    authorUid: String,
    current: CommunityUiState
) {
    runCatching {
        CommunityApi.setFollow(
            token = token,
            userUid = authorUid,
            enabled = !current.isFollowingAuthor
        )
    }.onSuccess { follow ->
        val latest = mutableCommunityState.value
        // The copy is made from the latest state, not from current, so changes made during the
        // request are kept.
        mutableCommunityState.value = latest.copy(
            isSaving = false,
            isFollowingAuthor = follow.isFollowing
        )
    }.onFailure { error ->
        handleCommunityFailure(error, token)
    }
}
