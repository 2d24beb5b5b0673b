package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * No-argument callback; each call forwards loadPublishingDevices to the bound view model.
 */
internal class LoadPublishingDevicesRef53(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.loadPublishingDevices()
    }
}
