package com.bravovo.cloud

// Default content type for the user list: every item maps to null.
object CommunityUserListNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null whatever the item, so every row gets the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
