/*
 * Caches preset pages in private SharedPreferences under a key built from the discovery filter.
 * page() returns null when nothing is stored or the stored JSON fails to parse. save() removes
 * surplus "feed:" entries and writes the new page through one editor.
 */
package com.bravovo.cloud

import android.content.Context
import android.content.SharedPreferences

internal class PresetContentCache(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("bravovo-content-cache", Context.MODE_PRIVATE)

    fun page(filter: DiscoveryFilter): PresetPage? {
        return preferences.getString(key(filter), null)?.let { value ->
            runCatching { presetPageFromCacheJson(value) }.getOrNull()
        }
    }

    fun save(filter: DiscoveryFilter, page: PresetPage) {
        val selectedKey = key(filter)
        val editor = preferences.edit()
        // Keep at most seven other cached filters besides the one being saved.
        preferences.all.keys
            .filter { it.startsWith("feed:") && it != selectedKey }
            .drop(7)
            .forEach { editor.remove(it) }
        editor.putString(selectedKey, presetPageToCacheJson(page)).apply()
    }

    private fun key(filter: DiscoveryFilter): String {
        // Only the query is trimmed here, so whitespace in other fields gives a separate key.
        return "feed:${filter.query.trim()}|${filter.scene}|${filter.tag}|${filter.sort}|${filter.deviceUid}"
    }
}
