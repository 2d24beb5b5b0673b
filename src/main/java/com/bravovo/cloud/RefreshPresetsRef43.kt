package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * Takes no filter argument, unlike LoadPresetsRef42; each call forwards to refreshPresets.
 */
internal class RefreshPresetsRef43(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.refreshPresets()
    }
}
