/*
 * Copies each URI through copyPickedImageToAppStorage and returns the results as strings in input
 * order.
 */
package com.bravovo.cloud

import android.app.Application
import android.net.Uri

internal fun MainViewModel.copyReferences(uniqueUris: List<Uri>): List<String> = uniqueUris.map { uri ->
    copyPickedImageToAppStorage(getApplication<Application>(), uri).toString()
}
