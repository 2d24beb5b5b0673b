/*
 * Catalog screen states: loading, ready with items, or failed with a message.
 */
package com.bravovo.cloud

internal sealed interface SceneCatalogState {
    data object Loading : SceneCatalogState
    data class Ready(val items: List<SceneItem>) : SceneCatalogState
    data class Failed(val message: String) : SceneCatalogState
}
