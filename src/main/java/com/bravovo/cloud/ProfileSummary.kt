/*
 * Pairs a user with six profile counters, each held as a Long.
 */
package com.bravovo.cloud

data class ProfileSummary(
    val user: AppUser,
    val favoriteCount: Long,
    val likeCount: Long,
    val creationCount: Long,
    val followingCount: Long,
    val followerCount: Long,
    val downloadCount: Long,
)
