/*
 * Wraps a MainViewModel as a no-argument function that calls loadMorePresets.
 */
package com.bravovo.cloud

internal class LoadMorePresetsRef(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        receiver.loadMorePresets()
    }
}
