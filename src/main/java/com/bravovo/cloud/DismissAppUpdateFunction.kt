/*
 * Wraps the view model's dismissAppUpdate call as a no-argument function value.
 */
package com.bravovo.cloud

internal class DismissAppUpdateFunction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissAppUpdate()
}
