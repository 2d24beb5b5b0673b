package com.bravovo.cloud

internal class KeyIndexLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside the bounds of items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
