package com.bravovo.cloud

// Content-type selector used when the author grid items are given none.
object AuthorPresetNoContentType : (Any?) -> Nothing? {
    /**
     * Null for every item gives every item the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
