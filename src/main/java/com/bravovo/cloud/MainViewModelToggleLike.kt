package com.bravovo.cloud

/**
 * Sends the opposite of the current like flag, so each call flips it.
 */
private fun toggleLike(presetUid: String): suspend (String, CommunityUiState) -> CommunityPresetState =
    { token, current -> CommunityApi.setLike(token, presetUid, !current.isLiked) }
