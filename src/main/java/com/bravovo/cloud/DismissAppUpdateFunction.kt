package com.bravovo.cloud

/**
 * Invoking it calls dismissAppUpdate on the view model given at construction.
 */
internal class DismissAppUpdateFunction(
    viewModel: MainViewModel,
) : kotlin.jvm.functions.Function0<Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        viewModel,
        MainViewModel::class.java,
        "dismissAppUpdate",
        "dismissAppUpdate()V",
        0,
    ) {
    override fun invoke() = (receiver as MainViewModel).dismissAppUpdate()
}
