package com.bravovo.cloud

suspend fun MainViewModel.storeSession(session: AppSession) {
    // Any exception from the call is caught and discarded.
    runCatching { IdentityApi.logout(session.accessToken) }
}
