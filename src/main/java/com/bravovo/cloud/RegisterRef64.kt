package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * Same String, String shape as login; swapped arguments would still compile here.
 */
internal class RegisterRef64(private val receiver: MainViewModel) : Function2<String, String, Unit> {
    override fun invoke(userName: String, password: String) {
        receiver.register(userName, password)
    }
}
