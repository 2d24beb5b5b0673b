/*
 * Builds the like action, asking the API to set the opposite of the current like flag.
 */
package com.bravovo.cloud

internal fun toggleLikeAction(presetUid: String): suspend (String, CommunityUiState) -> CommunityPresetState =
    { token, current -> CommunityApi.setLike(token, presetUid, !current.isLiked) }
