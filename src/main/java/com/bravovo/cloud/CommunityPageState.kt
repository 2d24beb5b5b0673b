/*
 * Sealed set of community page states, so a when over them can be exhaustive: loading, a preset or
 * user list tagged with its destination, one author profile, or a failure message.
 */
package com.bravovo.cloud

sealed interface CommunityPageState {
    data object Loading : CommunityPageState

    data class Presets(
        val destination: CommunityDestination,
        val items: List<PresetListItem>
    ) : CommunityPageState

    data class Users(
        val destination: CommunityDestination,
        val items: List<CommunityUserSummary>
    ) : CommunityPageState

    data class Author(val profile: CommunityAuthorProfile) : CommunityPageState

    data class Failed(val message: String) : CommunityPageState
}
