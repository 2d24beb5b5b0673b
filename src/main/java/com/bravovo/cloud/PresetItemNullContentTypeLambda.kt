/*
 * Gives every item a null content type, though reading items[index] still fails on an out-of-range
 * index.
 */
package com.bravovo.cloud

private class PresetItemNullContentTypeLambda(
    private val items: List<PresetListItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
