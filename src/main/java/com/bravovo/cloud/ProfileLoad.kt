/*
 * Loads the profile summary for a token; on failure it passes the error to expireSession, then
 * shows it with a default message.
 */
package com.bravovo.cloud

internal suspend fun MainViewModel.loadProfileTask(token: String) {
    runCatching { ProfileApi.summary(token) }
        .onSuccess {
            mutableProfileState.value = ProfileUiState(summary = it)
        }.onFailure {
            expireSession(it, token)
            mutableProfileState.value = ProfileUiState(message = it.message ?: "个人资料加载失败", isError = true)
        }
}
