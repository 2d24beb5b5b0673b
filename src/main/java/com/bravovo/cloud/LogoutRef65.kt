package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * No-argument callback; each call forwards a single logout to the bound receiver.
 */
internal class LogoutRef65(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.logout()
    }
}
