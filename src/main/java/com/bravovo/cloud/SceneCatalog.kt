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
    // Goes through text so that responses and cached strings share one parser.
    val raw = data.toString()
    return parseScenesJson(raw)
}

/** 解析完整 JSON 文本（例如缓存内容），形状 `{ "items": [ ... ] }`。 */
internal fun parseScenesJson(rawJson: String): List<SceneItem> {
    val root = Json.parseToJsonElement(rawJson).jsonObject
    // A missing "items" key yields an empty list, but a non-array value or a non-object entry
    // throws.
    val itemsElement = root["items"] ?: return emptyList()
    return itemsElement.jsonArray
        .mapIndexed { sceneIndex, sceneEl ->
            val s = sceneEl.jsonObject
            val samples = s["sampleImages"]?.jsonArray
            val imgs: List<SceneSampleImage> = samples
                ?.mapIndexed { imgIndex, imgEl ->
                    val o = imgEl.jsonObject
                    SceneSampleImage(
                        imageUid = o["imageUid"]?.jsonPrimitive?.content ?: "",
                        url = o["url"]?.jsonPrimitive?.content ?: "",
                        name = o["name"]?.jsonPrimitive?.content ?: "",
                        position = o["position"]?.jsonPrimitive?.intOrNull ?: imgIndex,
                    )
                }
                ?.sortedBy { it.position }
                ?: emptyList()
            SceneItem(
                sceneUid = s["sceneUid"]?.jsonPrimitive?.content ?: "",
                code = s["code"]?.jsonPrimitive?.content ?: "",
                name = s["name"]?.jsonPrimitive?.content ?: "",
                description = s["description"]?.jsonPrimitive?.content ?: "",
                sort = s["sort"]?.jsonPrimitive?.intOrNull ?: sceneIndex,
                sampleImages = imgs,
            )
        }
        .sortedBy { it.sort }
}
