package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * Zero-argument callback; every invocation triggers one manual update check on the receiver.
 */
internal class CheckAppUpdateManuallyRef34(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.checkAppUpdateManually()
    }
}
