/*
 * Looks up the content type of the item at an index through a per-item function, for index-based
 * lazy APIs.
 */
package com.bravovo.cloud

private class PresetSelectedContentTypeLambda(
    private val contentType: (PresetListItem) -> Any?,
    private val items: List<PresetListItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
