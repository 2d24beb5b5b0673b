/*
 * Catalog load state: still loading, ready with devices, or failed with a message.
 */
package com.bravovo.cloud

sealed interface DeviceCatalogState {
    data object Loading : DeviceCatalogState
    data class Ready(val items: List<PublishingDevice>) : DeviceCatalogState
    data class Failed(val message: String) : DeviceCatalogState
}
