/*
 * Ends the server session for a token and ignores any failure.
 */
package com.bravovo.cloud

internal suspend fun MainViewModel.logoutTask(token: String) {
    runCatching { IdentityApi.logout(token) }
}
