/*
 * Fetches the scene list on the IO dispatcher and returns both the envelope's text and the items
 * parsed from it, so callers can cache that text.
 */
package com.bravovo.cloud

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SceneCatalogApi {

    /**
     * 拉取场景列表（GET `/app/v1/scenes`）；返回 `(原始 JSON, 解析后的列表)` 供调用方缓存并渲染。
     */
    suspend fun fetchRawAndList(): Pair<String, List<SceneItem>> = withContext(Dispatchers.IO) {
        val envelope = appApiCall("GET", "/app/v1/scenes")
        val raw = envelope.toString()
        raw to parseScenesJson(raw)
    }

    /** 与 [fetchRawAndList] 相同，仅返回列表（需缓存时请用前者）。 */
    suspend fun list(): List<SceneItem> = fetchRawAndList().second
}
