/*
 * Wraps a MainViewModel as a no-argument function that calls loadUseList.
 */
package com.bravovo.cloud

internal class LoadUseListRef(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        receiver.loadUseList()
    }
}
