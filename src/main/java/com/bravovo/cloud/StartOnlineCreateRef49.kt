package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * No-argument callback bound to one view model; each call forwards startOnlineCreate.
 */
internal class StartOnlineCreateRef49(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.startOnlineCreate()
    }
}
