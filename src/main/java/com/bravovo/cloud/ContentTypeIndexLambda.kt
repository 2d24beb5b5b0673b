package com.bravovo.cloud

internal class ContentTypeIndexLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Maps an index to its item's content type; index must index items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
