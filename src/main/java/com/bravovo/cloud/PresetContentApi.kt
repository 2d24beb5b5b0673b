/*
 * Wraps the app API's preset endpoints for listing, fetching detail and deleting. Each call goes
 * through appApiCall with an optional token. list and detail turn the JSON body into PresetPage or
 * PresetDetail. delete reports any failure to ClientErrorReporter and then rethrows it.
 */
package com.bravovo.cloud

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

object PresetContentApi {
  suspend fun list(
    filter: DiscoveryFilter = DiscoveryFilter(),
    token: String? = null,
    page: Int = 1,
    pageSize: Int = 20
  ): PresetPage {
    // getJSONArray throws if "list" is absent. total defaults to 0, and page and pageSize default
    // to the requested values when the response omits them.
    return appApiCall("GET", presetListPath(filter, page, pageSize), token = token).let { body ->
      val list = body.getJSONArray("list")
      PresetPage(
        items = List(list.length()) { list.getJSONObject(it).toPresetListItem() },
        total = body.optInt("total"),
        page = body.optInt("page", page),
        pageSize = body.optInt("pageSize", pageSize)
      )
    }
  }

  suspend fun detail(presetUid: String, token: String?): PresetDetail {
    // Encoding keeps a uid containing "/" or "?" inside a single path segment.
    val encoded = URLEncoder.encode(presetUid, StandardCharsets.UTF_8.name())
    return appApiCall("GET", "/app/v1/presets/$encoded", token = token).let { body ->
      val manifest = body.optJSONObject("rebuildManifest") ?: JSONObject()
      PresetDetail(
        summary = body.toPresetListItem(),
        description = body.optString("description"),
        shootingAdvice = body.optString("shootingAdvice"),
        versionNumber = body.optInt("versionNumber"),
        formatKey = body.optString("formatKey"),
        ruleUid = body.optString("ruleUid"),
        rawParameters = body.optJSONObject("rawParameters").toStringMap(),
        rebuildManifest = RebuildManifest(
          workspaceType = manifest.optString("workspaceType"),
          presetVersion = manifest.optInt("presetVersion"),
          activePresent = manifest.optBoolean("activePresent"),
          timePresent = manifest.optBoolean("timePresent")
        ),
        likeCount = body.optLong("likeCount"),
        favoriteCount = body.optLong("favoriteCount"),
        // role=REFERENCE 的 assets 是参考预览图。
        referenceUrls = body.optJSONArray("assets")?.let { assets ->
          List(assets.length()) { assets.getJSONObject(it) }
            .filter { it.optString("role") == "REFERENCE" }
            .mapNotNull { it.optString("url").ifBlank { null } }
        }.orEmpty()
      )
    }
  }

  /**
   * Failures, including encoding errors, are reported under "preset:delete" and then rethrown so
   * callers still see them.
   */
  suspend fun delete(token: String, presetUid: String) {
    try {
      val encoded = URLEncoder.encode(presetUid, StandardCharsets.UTF_8.name())
      appApiCall("DELETE", "/app/v1/presets/$encoded", token = token)
    } catch (e: Throwable) { ClientErrorReporter.report("preset:delete", e); throw e }
  }
}
