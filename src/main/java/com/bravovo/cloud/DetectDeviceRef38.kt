package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * No-argument callback; repeated calls each invoke detectDevice again on the receiver.
 */
internal class DetectDeviceRef38(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.detectDevice()
    }
}
