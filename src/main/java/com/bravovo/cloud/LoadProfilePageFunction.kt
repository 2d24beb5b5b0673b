package com.bravovo.cloud

/**
 * Loads the given profile page through the bound view model.
 */
internal class LoadProfilePageFunction(private val viewModel: MainViewModel) : (ProfileDestination) -> Unit {
    override fun invoke(destination: ProfileDestination) =
        viewModel.loadProfilePage(destination)
}
