/*
 * Fetches one preset's detail with the current session token; any error propagates to the caller.
 */
package com.bravovo.cloud

internal suspend fun MainViewModel.loadUseListItem(presetUid: String): PresetDetail =
    PresetContentApi.detail(presetUid, sessionStore.token())
