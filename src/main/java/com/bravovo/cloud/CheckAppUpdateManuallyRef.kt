/*
 * Wraps a MainViewModel as a no-argument function that calls checkAppUpdateManually.
 */
package com.bravovo.cloud

internal class CheckAppUpdateManuallyRef(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        receiver.checkAppUpdateManually()
    }
}
