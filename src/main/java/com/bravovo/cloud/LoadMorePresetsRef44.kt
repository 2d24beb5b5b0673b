package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * No arguments; each invocation forwards exactly one loadMorePresets call to the receiver.
 */
internal class LoadMorePresetsRef44(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.loadMorePresets()
    }
}
