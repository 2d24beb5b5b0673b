/*
 * Calls IdentityApi.logout with the session's token and discards any thrown failure.
 */
package com.bravovo.cloud

internal suspend fun MainViewModel.closeUnstoredSession(session: AppSession) {
    runCatching { IdentityApi.logout(session.accessToken) }
}
