package com.bravovo.cloud

// Key selector used when the author grid items are given no explicit key.
object AuthorPresetNoKey : (Any?) -> Nothing? {
    /**
     * Null for every item makes the grid fall back to position-based keys.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
