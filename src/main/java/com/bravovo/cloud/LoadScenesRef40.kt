package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * Same behaviour as LoadScenesRef54; both forward to the same loadScenes method.
 */
internal class LoadScenesRef40(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.loadScenes()
    }
}
