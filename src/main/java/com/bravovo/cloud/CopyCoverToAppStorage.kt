package com.bravovo.cloud

import android.app.Application
import android.net.Uri

/**
 * Returns the copy's Uri, not the picked one; blocks the calling thread.
 */
private fun MainViewModel.copyCoverToAppStorage(uri: Uri): Uri = getApplication<Application>().copyPickedImageToAppStorage(uri)
