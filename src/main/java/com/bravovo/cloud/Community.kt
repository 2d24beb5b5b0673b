/*
 * Turns community JSON objects from the server into user summaries and per-preset state, which
 * CommunityApi builds from its replies.
 */
package com.bravovo.cloud

import org.json.JSONObject

/**
 * Only userUid and nickname are required; a missing bio becomes an empty string, missing flags
 * false and missing counts 0.
 */
internal fun JSONObject.toCommunityUser() = CommunityUserSummary(
    userUid = getString("userUid"),
    nickname = getString("nickname"),
    bio = optString("bio"),
    isFollowing = optBoolean("isFollowing"),
    followerCount = optLong("followerCount"),
    followingCount = optLong("followingCount"),
)

/**
 * Every key is required, so any absent field throws JSONException instead of defaulting.
 */
fun decodeCommunityPresetState(data: JSONObject) = CommunityPresetState(
    presetUid = data.getString("presetUid"),
    authorUid = data.getString("authorUid"),
    isLiked = data.getBoolean("isLiked"),
    isFavorited = data.getBoolean("isFavorited"),
    isFollowingAuthor = data.getBoolean("isFollowingAuthor"),
    isOwnPreset = data.getBoolean("isOwnPreset"),
    likeCount = data.getLong("likeCount"),
    favoriteCount = data.getLong("favoriteCount"),
)
