/*
 * Wraps the authenticated profile endpoints: each call sends the token through appApiCall and maps
 * the JSON reply into app models. Fields read with get* are required and throw when absent, while
 * opt* fields fall back to empty or zero. recordDownload returns the batchUid that
 * recordImportFeedback later needs.
 */
package com.bravovo.cloud

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object ProfileApi {
    suspend fun summary(token: String): ProfileSummary = appApiCall("GET", "/app/v1/profile", token = token).let {
        // Missing user or counter fields throw JSONException from org.json rather than defaulting
        // to zero.
        ProfileSummary(it.getJSONObject("user").toAppUser(), it.getLong("favoriteCount"), it.getLong("likeCount"), it.getLong("creationCount"), it.getLong("followingCount"), it.getLong("followerCount"), it.getLong("downloadCount"))
    }
    suspend fun update(token: String, nickname: String, bio: String): AppUser = appApiCall("PATCH", "/app/v1/me/profile", JSONObject().put("nickname", nickname).put("bio", bio), token).toAppUser()
    /**
     * Only the first page of up to 50 creations is fetched; later pages are never requested.
     */
    suspend fun creations(token: String): List<CreationSummary> = appApiCall("GET", "/app/v1/me/creations?page=1&pageSize=50", token = token).getJSONArray("list").let { list ->
        List(list.length()) { index ->
            list.getJSONObject(index).run {
                val scene = optString("scene")
                // Uses the non-blank entries of the scenes array; without that array, falls back
                // to the single scene when it is non-blank, else empty.
                val scenes = optJSONArray("scenes")?.let { values -> List(values.length()) { values.optString(it) }.filter(String::isNotBlank) } ?: listOfNotNull(scene.takeIf(String::isNotBlank))
                // scene falls back to the first scene listed, e.g. scene "" with scenes ["night"]
                // gives "night"; optInt gives 0 for a missing latestVersion, and a blank or
                // missing cover url becomes null.
                CreationSummary(getString("presetUid"), getString("name"), optString("summary"), scene.ifBlank { scenes.firstOrNull().orEmpty() }, getString("status"), optInt("latestVersion"), optString("validationStatus"), optJSONObject("cover")?.optString("url")?.takeIf(String::isNotBlank), optJSONArray("sceneUids")?.let { values -> List(values.length()) { values.optString(it) }.filter(String::isNotBlank) }.orEmpty(), scenes)
            }
        }
    }
    /**
     * Like creations, only the first 50 batches are read; each item requires an author object.
     */
    suspend fun downloads(token: String): List<DownloadHistoryBatch> = appApiCall("GET", "/app/v1/me/download-history?page=1&pageSize=50", token = token).getJSONArray("list").let { list ->
        List(list.length()) { index ->
            list.getJSONObject(index).run {
                DownloadHistoryBatch(getString("batchUid"), getString("completedAt"), getJSONArray("items").let { items ->
                    List(items.length()) { itemIndex ->
                        items.getJSONObject(itemIndex).run {
                            val author = getJSONObject("author")
                            DownloadHistoryItem(getString("presetUid"), getString("versionUid"), getString("name"), PresetAuthor(author.getString("userUid"), author.getString("nickname")), getBoolean("available"))
                        }
                    }
                })
            }
        }
    }
    suspend fun recordDownload(token: String, items: List<PresetListItem>): String = appApiCall(
        "POST",
        "/app/v1/me/download-history",
        JSONObject()
            .put("requestUid", UUID.randomUUID().toString())
            .put("items", JSONArray().also { array -> items.forEach { item -> array.put(JSONObject().put("presetUid", item.presetUid).put("versionUid", item.versionUid)) } }),
        token,
    ).getString("batchUid")
    suspend fun recordImportFeedback(token: String, batchUid: String, result: ImportResult, experience: String, facts: AndroidDeviceFacts) {
        // Fails with IllegalArgumentException before any request when the camera facts are
        // missing.
        val camera = requireNotNull(facts.camera) { "未读取到相机版本" }
        appApiCall(
            "POST",
            "/app/v1/me/import-feedback",
            JSONObject()
                .put("batchUid", batchUid)
                .put("result", result.wire)
                .put("experience", experience)
                .put(
                    "device",
                    JSONObject()
                        .put("model", facts.model)
                        .put("codename", facts.codename)
                        .put("osVersion", facts.osVersion)
                        .put("camera", JSONObject()
                            .put("packageName", camera.packageName)
                            .put("versionName", camera.versionName)
                            .put("versionCode", camera.versionCode)),
                ),
            token,
        )
    }
    suspend fun submitFeedback(
        token: String,
        category: String,
        content: String,
        contact: String,
        deviceModel: String,
    ) {
        // The response body is discarded; nothing is returned to the caller.
        appApiCall(
            "POST",
            "/app/v1/me/feedback",
            JSONObject()
                .put("category", category)
                .put("content", content)
                .put("contact", contact)
                .put("deviceModel", deviceModel),
            token,
        )
    }
}
