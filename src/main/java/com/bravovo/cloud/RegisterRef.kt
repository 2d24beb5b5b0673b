/*
 * Wraps a MainViewModel as a two-String function that forwards the user name and then the password
 * to register.
 */
package com.bravovo.cloud

internal class RegisterRef(private val receiver: MainViewModel) : (String, String) -> Unit {
    override fun invoke(userName: String, password: String) {
        receiver.register(userName, password)
    }
}
