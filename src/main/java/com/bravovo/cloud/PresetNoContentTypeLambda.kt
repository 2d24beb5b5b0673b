/*
 * Content-type function that assigns no type to any item.
 */
package com.bravovo.cloud

private object PresetNoContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
