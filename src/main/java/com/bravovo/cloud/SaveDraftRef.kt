package com.bravovo.cloud

/**
 * Callable with no arguments, so callers get no success signal from saving.
 */
internal class SaveDraftRef(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        // The Boolean result of saveDraft is discarded.
        receiver.saveDraft()
    }
}
