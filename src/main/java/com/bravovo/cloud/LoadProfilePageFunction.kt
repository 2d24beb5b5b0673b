package com.bravovo.cloud

/**
 * Arity 1 and the signature string must match loadProfilePage, which takes one ProfileDestination.
 */
internal class LoadProfilePageFunction(
    viewModel: MainViewModel,
) : kotlin.jvm.functions.Function1<ProfileDestination, Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(
        1,
        viewModel,
        MainViewModel::class.java,
        "loadProfilePage",
        "loadProfilePage(Lcom/bravovo/cloud/ProfileDestination;)V",
        0,
    ) {
    override fun invoke(destination: ProfileDestination) =
        (receiver as MainViewModel).loadProfilePage(destination)
}
