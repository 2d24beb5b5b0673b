/*
 * Checks a token with IdentityApi.me and sets the identity state to the returned user or an error
 * message.
 */
package com.bravovo.cloud

internal suspend fun MainViewModel.restoreSessionTask(token: String) {
    runCatching { IdentityApi.me(token) }
        .onSuccess {
            // Results apply only if the stored token still equals the checked one, so a logout or
            // re-login in the meantime is not overwritten.
            if (sessionStore.token() == token) {
                mutableIdentityState.value = IdentityState(user = it)
            }
        }
        .onFailure {
            if (sessionStore.token() == token) {
                // Expired sessions clear the store; other failures keep the token and show the
                // error's message or a fallback.
                if (shouldExpireSession(it, requestToken = token, currentToken = token)) {
                    sessionStore.clear()
                    mutableIdentityState.value = IdentityState(message = "登录已失效，请重新登录", isError = true)
                } else {
                    mutableIdentityState.value = IdentityState(message = it.message ?: "登录状态检查失败，请重试", isError = true)
                }
            }
        }
}
