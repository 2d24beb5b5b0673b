/*
 * Wraps a MainViewModel as a no-argument function that calls startOnlineCreate.
 */
package com.bravovo.cloud

internal class StartOnlineCreateRef(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        receiver.startOnlineCreate()
    }
}
