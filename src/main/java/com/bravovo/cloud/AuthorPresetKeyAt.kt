/*
 * Resolves a list index to its item and returns that item's key.
 */
package com.bravovo.cloud

class AuthorPresetKeyAt(
    private val key: (PresetListItem) -> Any?,
    private val items: List<PresetListItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
