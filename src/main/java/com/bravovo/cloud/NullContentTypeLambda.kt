package com.bravovo.cloud

/** Default content type for lazy list items: always null. */
internal object NullContentTypeLambda : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
