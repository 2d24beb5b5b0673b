/*
 * Passes the application context and picked image URI to copyPickedImageToAppStorage.
 */
package com.bravovo.cloud

import android.app.Application
import android.net.Uri

internal fun MainViewModel.copyCoverToAppStorage(uri: Uri): Uri = copyPickedImageToAppStorage(getApplication<Application>(), uri)
