/*
 * Builds the request path for preset pages, converts server JSON into PresetListItem values, and
 * writes and reads whole PresetPage values as a JSON string for caching. The server reader takes
 * the cover URL from a nested "cover" object, while the cache format stores a flat "coverUrl".
 * Both readers build scene labels from a "scenes" array, fall back to the single "scene" string,
 * and use the first label when that string is blank.
 */
package com.bravovo.cloud

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * The scenes list wins when it is non-empty, so ["A","B"] shows "A · B"; otherwise a non-blank
 * scene is shown alone, or an empty string if it is blank.
 */
internal fun PresetListItem.displaySceneText(): String = scenes.ifEmpty { listOfNotNull(scene.takeIf(String::isNotBlank)) }
    .joinToString(" · ")

/**
 * Sorting by key keeps the output stable: with limit 3, {b=2,a=1,d=4,c=3} gives "a 1 · b 2 · c 3".
 */
internal fun presetParameterSummary(parameters: Map<String, String>, limit: Int = 3): String {
    return parameters.toSortedMap().entries.take(limit).joinToString(" · ") { "${it.key} ${it.value}" }
}

/**
 * The error is not inspected, so every failure gets the same message.
 */
internal fun presetFailureMessage(error: Throwable): String {
    return "\u6682\u65f6\u65e0\u6cd5\u83b7\u53d6\u9884\u8bbe\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5"
}

internal fun presetListPath(
    filter: DiscoveryFilter,
    page: Int = 1,
    pageSize: Int = 20,
): String {
    // Blank fields are left out, and kept values are trimmed and URL-encoded; each pair starts
    // with "&" so it can follow the fixed page parameters.
    val query = listOf(
        "q" to filter.query,
        "scene" to filter.scene,
        "tag" to filter.tag,
        "sort" to filter.sort,
        "deviceUid" to filter.deviceUid,
    ).filter { it.second.isNotBlank() }.joinToString("") { (key, value) ->
        "&$key=${URLEncoder.encode(value.trim(), StandardCharsets.UTF_8.name())}"
    }
    // Out-of-range values are clamped, so page 0 and pageSize 100 become page=1&pageSize=50.
    return "/app/v1/presets?page=${page.coerceAtLeast(1)}&pageSize=${pageSize.coerceIn(1, 50)}$query"
}

internal fun JSONObject.toPresetListItem(): PresetListItem {
    // A missing author or id makes getJSONObject/getString throw, so one malformed item fails the
    // whole conversion.
    val author = getJSONObject("author")
    val tags = optJSONArray("tags")
    val sceneUids = optJSONArray("sceneUids")
    val scenes = optJSONArray("scenes")
    val legacyScene = optString("scene")
    // A present "scenes" array wins even when it is empty, with blanks dropped; only a missing
    // array falls back to the legacy scene.
    val sceneLabels = scenes?.let { array ->
        (0 until array.length()).map(array::optString).filter(String::isNotBlank)
    } ?: listOfNotNull(legacyScene.takeIf(String::isNotBlank))
    val sceneUidValues = sceneUids?.let { array ->
        (0 until array.length()).map(array::optString).filter(String::isNotBlank)
    }.orEmpty()
    return PresetListItem(
        presetUid = getString("presetUid"),
        versionUid = getString("versionUid"),
        name = getString("name"),
        author = PresetAuthor(author.getString("userUid"), author.getString("nickname")),
        scene = legacyScene.ifBlank { sceneLabels.firstOrNull().orEmpty() },
        tags = tags?.let { array -> (0 until array.length()).map(array::optString) }.orEmpty(),
        summary = optString("summary"),
        parameters = optJSONObject("parameters").toStringMap(),
        coverUrl = optJSONObject("cover")?.optString("url")?.takeIf(String::isNotBlank),
        sceneUids = sceneUidValues,
        scenes = sceneLabels,
    )
}

/**
 * Writes the same keys that presetPageFromCacheJson reads; org.json leaves out a key whose value
 * is null, so a null coverUrl is simply absent.
 */
internal fun presetPageToCacheJson(page: PresetPage): String {
    return JSONObject()
        .put("total", page.total)
        .put("page", page.page)
        .put("pageSize", page.pageSize)
        .put(
            "items",
            JSONArray().apply {
                page.items.forEach { item ->
                    put(
                        JSONObject()
                            .put("presetUid", item.presetUid)
                            .put("versionUid", item.versionUid)
                            .put("name", item.name)
                            .put("author", JSONObject().put("userUid", item.author.userUid).put("nickname", item.author.nickname))
                            .put("scene", item.scene)
                            .put("sceneUids", JSONArray(item.sceneUids))
                            .put("scenes", JSONArray(item.scenes))
                            .put("tags", JSONArray(item.tags))
                            .put("summary", item.summary)
                            .put("parameters", JSONObject(item.parameters))
                            .put("coverUrl", item.coverUrl),
                    )
                }
            },
        )
        .toString()
}

internal fun presetPageFromCacheJson(value: String): PresetPage {
    val root = JSONObject(value)
    val items = root.getJSONArray("items")
    // Missing metadata defaults to total 0, page 1 and pageSize 20, the same paging defaults as
    // presetListPath.
    return PresetPage(
        items = (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            val author = item.getJSONObject("author")
            val tags = item.optJSONArray("tags")
            val sceneUids = item.optJSONArray("sceneUids")
            val sceneLabels = item.optJSONArray("scenes")?.let { array ->
                (0 until array.length()).map(array::optString).filter(String::isNotBlank)
            } ?: listOfNotNull(item.optString("scene").takeIf(String::isNotBlank))
            PresetListItem(
                presetUid = item.getString("presetUid"),
                versionUid = item.getString("versionUid"),
                name = item.getString("name"),
                author = PresetAuthor(author.getString("userUid"), author.getString("nickname")),
                scene = item.optString("scene").ifBlank { sceneLabels.firstOrNull().orEmpty() },
                tags = tags?.let { array -> (0 until array.length()).map(array::optString) }.orEmpty(),
                summary = item.optString("summary"),
                parameters = item.optJSONObject("parameters").toStringMap(),
                coverUrl = item.optString("coverUrl").takeIf(String::isNotBlank),
                sceneUids = sceneUids?.let { array ->
                    (0 until array.length()).map(array::optString).filter(String::isNotBlank)
                }.orEmpty(),
                scenes = sceneLabels,
            )
        },
        total = root.optInt("total"),
        page = root.optInt("page", 1),
        pageSize = root.optInt("pageSize", 20),
    )
}

/**
 * Every value is stringified, so numbers become their text and a JSON null becomes "null".
 */
internal fun JSONObject?.toStringMap(): Map<String, String> {
    if (this == null) return emptyMap()
    return keys().asSequence().associateWith { opt(it)?.toString().orEmpty() }
}
