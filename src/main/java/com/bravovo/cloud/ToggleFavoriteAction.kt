/*
 * Builds the favorite action for updatePresetCommunity, sending the inverse of the current
 * favorite flag.
 */
package com.bravovo.cloud

internal fun toggleFavoriteAction(presetUid: String): suspend (String, CommunityUiState) -> CommunityPresetState =
    { token, current -> CommunityApi.setFavorite(token, presetUid, !current.isFavorited) }
