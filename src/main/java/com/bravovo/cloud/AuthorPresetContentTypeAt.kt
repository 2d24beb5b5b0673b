/*
 * Looks up the item at an index and returns its content type.
 */
package com.bravovo.cloud

class AuthorPresetContentTypeAt(
    private val contentType: (PresetListItem) -> Any?,
    private val items: List<PresetListItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
