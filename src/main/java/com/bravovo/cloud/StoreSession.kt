package com.bravovo.cloud

internal suspend fun MainViewModel.storeSession(session: AppSession) {
    // Any exception from the call is caught and discarded.
    runCatching { IdentityApi.logout(session.accessToken) }
}
