/*
 * Flips following of a listed user, then reloads the community page to show the change; on failure
 * the page state becomes Failed.
 */
package com.bravovo.cloud

internal suspend fun MainViewModel.toggleCommunityUserFollowTask(
    token: String,
    user: CommunityUserSummary,
    destination: CommunityDestination,
    authorUid: String?
) {
    runCatching {
        CommunityApi.setFollow(
            token = token,
            userUid = user.userUid,
            enabled = !user.isFollowing
        )
    }.onSuccess {
        loadCommunityPage(destination, authorUid)
    }.onFailure { error ->
        mutableCommunityPageState.value = CommunityPageState.Failed(error.message ?: "操作失败，请重试")
    }
}
