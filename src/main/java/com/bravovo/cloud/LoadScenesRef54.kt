package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * Same behaviour as LoadScenesRef40; both call loadScenes on the bound receiver.
 */
internal class LoadScenesRef54(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.loadScenes()
    }
}
