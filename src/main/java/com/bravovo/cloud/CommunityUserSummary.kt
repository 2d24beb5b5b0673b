/*
 * Row data for a community user, with follow status and follower counts.
 */
package com.bravovo.cloud

data class CommunityUserSummary(
    val userUid: String,
    val nickname: String,
    val bio: String,
    val isFollowing: Boolean,
    val followerCount: Long,
    val followingCount: Long,
)
