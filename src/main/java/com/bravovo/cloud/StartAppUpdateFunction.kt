package com.bravovo.cloud

/**
 * Takes no argument; each call starts the app update through the bound view model.
 */
internal class StartAppUpdateFunction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.startAppUpdate()
}
