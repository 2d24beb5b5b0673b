/*
 * Loads one community page for the chosen destination and publishes it as a CommunityPageState. On
 * failure it calls expireSession and publishes Failed with the error message or a fixed fallback.
 */
package com.bravovo.cloud

internal suspend fun MainViewModel.loadCommunityPageTask(
    destination: CommunityDestination,
    token: String,
    authorUid: String?,
) {
    runCatching {
        when (destination) {
            // Favorites and likes use the same preset-list call, and the destination tells them
            // apart.
            CommunityDestination.FAVORITES, CommunityDestination.LIKES -> CommunityPageState.Presets(destination, CommunityApi.presets(token, destination))
            CommunityDestination.FOLLOWING, CommunityDestination.FOLLOWERS -> CommunityPageState.Users(destination, CommunityApi.users(token, destination))
            // requireNotNull throws when authorUid is null. runCatching catches that, so the page
            // becomes Failed instead of crashing.
            CommunityDestination.AUTHOR -> CommunityPageState.Author(CommunityApi.author(token, requireNotNull(authorUid)))
        }
    }.onSuccess { state -> mutableCommunityPageState.value = state }
        .onFailure { error -> expireSession(error, token); mutableCommunityPageState.value = CommunityPageState.Failed(error.message ?: "加载失败，请重试") }
}
