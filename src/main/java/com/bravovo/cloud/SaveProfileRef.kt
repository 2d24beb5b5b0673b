/*
 * Wraps a MainViewModel as a two-String function that forwards the base URL and then the token to
 * saveProfile.
 */
package com.bravovo.cloud

internal class SaveProfileRef(private val receiver: MainViewModel) : (String, String) -> Unit {
    override fun invoke(baseUrl: String, token: String) {
        receiver.saveProfile(baseUrl, token)
    }
}
