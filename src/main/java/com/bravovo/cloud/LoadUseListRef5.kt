package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * Keeps a strong reference to the view model for as long as it lives.
 */
internal class LoadUseListRef5(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.loadUseList()
    }
}
