/*
 * Loads the list behind a profile destination and publishes it, or passes the error to
 * expireSession and publishes a failure message.
 */
package com.bravovo.cloud

internal suspend fun MainViewModel.loadProfilePageTask(destination: ProfileDestination, token: String) {
    runCatching {
        when (destination) {
            ProfileDestination.CREATIONS -> ProfilePageState.Creations(ProfileApi.creations(token))
            ProfileDestination.DOWNLOADS -> ProfilePageState.Downloads(ProfileApi.downloads(token))
            // EDIT and DRAFTS throw inside runCatching, so calling this with either of them ends
            // in the Failed state.
            ProfileDestination.EDIT -> error("编辑资料不需要列表")
            ProfileDestination.DRAFTS -> error("草稿列表不需要网络加载")
        }
    }.onSuccess {
        mutableProfilePageState.value = it
    }.onFailure {
        expireSession(it, token)
        mutableProfilePageState.value = ProfilePageState.Failed(it.message ?: "加载失败，请重试")
    }
}
