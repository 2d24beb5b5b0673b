/*
 * Wraps the app API's community endpoints as suspend calls, each sending one request through
 * appApiCall with the caller's token and decoding the JSON reply. Toggles send PUT when enabled
 * and DELETE when disabled to the same path, and return the state the server reports after the
 * change. List calls choose their path from CommunityDestination and read only the first page. Ids
 * placed in paths go through encode first.
 */
package com.bravovo.cloud

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object CommunityApi {
    /**
     * Returns the server's flags and counts for one preset.
     */
    suspend fun state(token: String, presetUid: String): CommunityPresetState =
        decodeCommunityPresetState(appApiCall("GET", "${presetPath(presetUid)}/state", token = token))

    /**
     * The decoded reply holds the server's like and favorite flags and counts after the change.
     */
    suspend fun setLike(token: String, presetUid: String, enabled: Boolean): CommunityPresetState {
        val method = if (enabled) "PUT" else "DELETE"
        return decodeCommunityPresetState(appApiCall(method, "${presetPath(presetUid)}/likes", token = token))
    }

    suspend fun setFavorite(token: String, presetUid: String, enabled: Boolean): CommunityPresetState {
        val method = if (enabled) "PUT" else "DELETE"
        return decodeCommunityPresetState(appApiCall(method, "${presetPath(presetUid)}/favorites", token = token))
    }

    /**
     * Only the target's uid and its new follow flag are read from the reply, no counts.
     */
    suspend fun setFollow(token: String, userUid: String, enabled: Boolean): CommunityFollowState {
        val method = if (enabled) "PUT" else "DELETE"
        val data = appApiCall(method, "/app/v1/community/users/${encode(userUid)}/follow", token = token)
        return CommunityFollowState(data.getString("userUid"), data.getBoolean("isFollowing"))
    }

    /**
     * Only FAVORITES and LIKES map to preset lists; any other destination throws
     * IllegalStateException before any request is sent.
     */
    suspend fun presets(token: String, destination: CommunityDestination): List<PresetListItem> {
        val path = when (destination) {
            CommunityDestination.FAVORITES -> "/app/v1/community/me/favorites"
            CommunityDestination.LIKES -> "/app/v1/community/me/likes"
            else -> error("该入口不是预设列表")
        }
        // Always asks for page 1 with pageSize 50, so entries past the first 50 are never fetched.
        val data = appApiCall("GET", "$path?page=1&pageSize=50", token = token)
        val entries = data.getJSONArray("list")
        return (0 until entries.length()).map { entries.getJSONObject(it).toPresetListItem() }
    }

    suspend fun users(token: String, destination: CommunityDestination): List<CommunityUserSummary> {
        val path = when (destination) {
            CommunityDestination.FOLLOWING -> "/app/v1/community/me/following"
            CommunityDestination.FOLLOWERS -> "/app/v1/community/me/followers"
            else -> error("该入口不是用户列表")
        }
        val data = appApiCall("GET", "$path?page=1&pageSize=50", token = token)
        val entries = data.getJSONArray("list")
        return (0 until entries.length()).map { entries.getJSONObject(it).toCommunityUser() }
    }

    /**
     * One request returns both the author's user object and a works array; each work is decoded as
     * a preset list item.
     */
    suspend fun author(token: String, userUid: String): CommunityAuthorProfile {
        val data = appApiCall("GET", "/app/v1/community/users/${encode(userUid)}?page=1&pageSize=50", token = token)
        val worksEntries = data.getJSONArray("works")
        val user = data.getJSONObject("user")
        return CommunityAuthorProfile(
            user.toCommunityUser(),
            (0 until worksEntries.length()).map { worksEntries.getJSONObject(it).toPresetListItem() }
        )
    }

    private fun presetPath(presetUid: String) = "/app/v1/community/presets/${encode(presetUid)}"

    /**
     * URLEncoder does form encoding, so a space becomes "+" and "/" becomes %2F, keeping each id
     * inside a single path segment.
     */
    private fun encode(value: String) = URLEncoder.encode(value, StandardCharsets.UTF_8.name())
}
