package com.bravovo.cloud

/**
 * Takes no argument, so arity is 0 and the signature is ()V.
 */
internal class StartAppUpdateFunction(
    viewModel: MainViewModel,
) : kotlin.jvm.functions.Function0<Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        viewModel,
        MainViewModel::class.java,
        "startAppUpdate",
        "startAppUpdate()V",
        0,
    ) {
    override fun invoke() = (receiver as MainViewModel).startAppUpdate()
}
