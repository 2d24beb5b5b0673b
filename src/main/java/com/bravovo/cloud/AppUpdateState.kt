/*
 * Models an app update's stages as a closed set of states; every state except Idle carries the
 * release it concerns.
 */
package com.bravovo.cloud

import java.io.File

internal sealed interface AppUpdateState {
    data object Idle : AppUpdateState
    data class Available(val release: AppRelease) : AppUpdateState
    data class Downloading(val release: AppRelease, val progress: Int) : AppUpdateState
    data class Ready(val release: AppRelease, val file: File) : AppUpdateState
    data class Failed(val release: AppRelease, val message: String) : AppUpdateState
}
