/*
 * Wraps a MainViewModel as a two-String function that forwards the user name and then the password
 * to login.
 */
package com.bravovo.cloud

internal class LoginRef(private val receiver: MainViewModel) : (String, String) -> Unit {
    override fun invoke(userName: String, password: String) {
        receiver.login(userName, password)
    }
}
