/*
 * Wraps a MainViewModel as a no-argument function that calls logout.
 */
package com.bravovo.cloud

internal class LogoutRef(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        receiver.logout()
    }
}
