/*
 * Runs one community action and applies its result to community and profile state, or hands
 * failures to handleCommunityFailure.
 */
package com.bravovo.cloud

internal suspend fun MainViewModel.updatePresetCommunityTask(
        action: suspend (String, CommunityUiState) -> CommunityPresetState,
        token: String,
        current: CommunityUiState,
    ) {
        runCatching { action(token, current) }
            .onSuccess { next ->
                mutableCommunityState.value = next.toUiState()
                // The profile summary, when one is loaded, is adjusted from the states before and
                // after the reaction.
                mutableProfileState.value = mutableProfileState.value.copy(
                    summary = mutableProfileState.value.summary?.afterReactionChange(current, next),
                )
            }
            .onFailure { error -> handleCommunityFailure(error, token) }
    }
