package com.bravovo.cloud

/**
 * Takes no filter argument, unlike LoadPresetsRef; each call forwards to refreshPresets.
 */
internal class RefreshPresetsRef(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        receiver.refreshPresets()
    }
}
