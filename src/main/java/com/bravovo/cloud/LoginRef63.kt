package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * Parameter order is userName then password; both are Strings, so order matters.
 */
internal class LoginRef63(private val receiver: MainViewModel) : Function2<String, String, Unit> {
    override fun invoke(userName: String, password: String) {
        receiver.login(userName, password)
    }
}
