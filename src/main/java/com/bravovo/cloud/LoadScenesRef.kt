package com.bravovo.cloud

/**
 * Calls loadScenes on the bound receiver.
 */
internal class LoadScenesRef(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        receiver.loadScenes()
    }
}
