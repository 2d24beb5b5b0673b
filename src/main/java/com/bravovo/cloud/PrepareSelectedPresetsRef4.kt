package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * Takes no arguments; each call forwards directly to prepareSelectedPresets on the receiver.
 */
internal class PrepareSelectedPresetsRef4(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.prepareSelectedPresets()
    }
}
