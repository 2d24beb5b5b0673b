/*
 * Keeps the raw scenes JSON in a private SharedPreferences file and parses it again on each load.
 * Load returns null when nothing is stored or parsing throws.
 */
package com.bravovo.cloud

import android.content.Context
import android.content.SharedPreferences

/**
 * 场景数组的原始 JSON 缓存。
 */
class SceneCatalogCache(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("bravovo-scene-catalog", Context.MODE_PRIVATE)

    fun load(): List<SceneItem>? {
        return try {
            val s = prefs.getString(KEY_SCENES_JSON, null) ?: return null
            parseScenesJson(s)
        } catch (_: Throwable) {
            null
        }
    }

    fun save(rawJson: String) {
        prefs.edit().putString(KEY_SCENES_JSON, rawJson).apply()
    }

    private companion object {
        const val KEY_SCENES_JSON = "scenes_json"
    }
}
