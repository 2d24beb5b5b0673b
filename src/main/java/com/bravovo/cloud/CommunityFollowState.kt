/*
 * Holds the user uid and follow flag the server returns after following or unfollowing.
 */
package com.bravovo.cloud

data class CommunityFollowState(
    val userUid: String,
    val isFollowing: Boolean,
)
