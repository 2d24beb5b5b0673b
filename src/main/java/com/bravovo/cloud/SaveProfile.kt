/*
 * Sends profile edits through ProfileApi.update and writes the outcome into the identity and
 * profile states, clearing isSaving either way.
 */
package com.bravovo.cloud

internal suspend fun MainViewModel.saveProfileTask(token: String, nickname: String, bio: String) {
    runCatching { ProfileApi.update(token = token, nickname = nickname, bio = bio) }
        .onSuccess {
            // The returned user replaces the identity state and, when a summary is loaded, the
            // summary's user too.
            mutableIdentityState.value = IdentityState(user = it)
            mutableProfileState.value = mutableProfileState.value.copy(
                isSaving = false,
                summary = mutableProfileState.value.summary?.copy(user = it),
                message = "资料保存成功",
                isError = false,
            )
        }
        .onFailure {
            // expireSession runs with the request token before the profile state records the
            // failure.
            expireSession(it, token)
            mutableProfileState.value = mutableProfileState.value.copy(
                isSaving = false,
                message = it.message ?: "资料保存失败",
                isError = true,
            )
        }
}
