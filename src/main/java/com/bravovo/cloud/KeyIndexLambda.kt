package com.bravovo.cloud

internal class KeyIndexLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when p1 is outside the bounds of items.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
