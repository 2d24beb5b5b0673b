/*
 * Pairs an author's user summary with the presets the server lists as their works.
 */
package com.bravovo.cloud

data class CommunityAuthorProfile(
    val user: CommunityUserSummary,
    val works: List<PresetListItem>,
)
