package com.bravovo.cloud

internal class ContentTypeIndexLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Maps an index to its item's content type; p1 must index items.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
