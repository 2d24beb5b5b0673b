/*
 * Adapts a per-item key function to the index-based key lookup that lazy layouts call; Compose
 * requires each key to be unique.
 */
package com.bravovo.cloud

internal class PresetItemKeyLambda(
    private val key: (PresetListItem) -> String,
    private val items: List<PresetListItem>,
) : (Int) -> String {
    override fun invoke(index: Int): String {
        return key(items[index])
    }
}
