/*
 * Turns a scenes JSON object into SceneItem records with their sample images, sorting scenes by
 * sort and each scene's images by position. The JSONObject entry point converts its input back to
 * text and hands it to the string parser, so API and cache data take the same path.
 */
package com.bravovo.cloud

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject

/**
 * 处理 **response.data** 形状 `{ "items": [ ... ] }`，按 `sort` 升序。
 */
internal fun parseScenesPayload(data: JSONObject): List<SceneItem> {
    return parseScenesJson(data.toString())
}

/** 解析完整 JSON 文本（例如缓存内容），形状 `{ "items": [ ... ] }`。 */
internal fun parseScenesJson(rawJson: String): List<SceneItem> {
    val root = Json.parseToJsonElement(rawJson).jsonObject
    // A missing items key gives an empty list, but a present non-array value throws from
    // jsonArray.
    val itemsElement = root["items"] ?: return emptyList()
    return itemsElement.jsonArray
        .mapIndexed { sceneIndex, sceneEl ->
            val scene = sceneEl.jsonObject
            val samples = scene["sampleImages"]?.jsonArray
            val imgs: List<SceneSampleImage> = samples
                ?.mapIndexed { imgIndex, imgEl ->
                    val image = imgEl.jsonObject
                    // A missing or non-integer position falls back to the array index, so images
                    // without positions keep their input order. Because sortedBy is stable, ties
                    // also keep array order.
                    SceneSampleImage(
                        imageUid = image["imageUid"]?.jsonPrimitive?.content ?: "",
                        url = image["url"]?.jsonPrimitive?.content ?: "",
                        name = image["name"]?.jsonPrimitive?.content ?: "",
                        position = image["position"]?.jsonPrimitive?.intOrNull ?: imgIndex,
                    )
                }
                ?.sortedBy { it.position }
                ?: emptyList()
            // Missing text fields become empty strings, and sort falls back to the scene's index.
            // For example, scenes with sort 5, none and 0 (indices 0, 1 and 2) come out ordered 0,
            // 1, 5.
            SceneItem(
                sceneUid = scene["sceneUid"]?.jsonPrimitive?.content ?: "",
                code = scene["code"]?.jsonPrimitive?.content ?: "",
                name = scene["name"]?.jsonPrimitive?.content ?: "",
                description = scene["description"]?.jsonPrimitive?.content ?: "",
                sort = scene["sort"]?.jsonPrimitive?.intOrNull ?: sceneIndex,
                sampleImages = imgs,
            )
        }
        .sortedBy { it.sort }
}
