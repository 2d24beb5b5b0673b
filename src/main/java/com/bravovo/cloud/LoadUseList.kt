/*
 * Resolves the selected presets into use items for this device, reports each item whose parameters
 * were dropped, and then publishes the items as ready for delivery.
 */
package com.bravovo.cloud

internal suspend fun MainViewModel.loadUseListTask(selected: List<PresetListItem>, facts: AndroidDeviceFacts) {
    val useItems = resolveUseItems(
        selected = selected,
        facts = facts,
        loadDetail = { presetUid -> loadUseListItem(presetUid) },
        resolveCompatibility = resolveDeviceCompatibility
    )
    // Only items with omitted parameter keys are reported, and each one is reported once.
    useItems
        .filter { it.omittedParameterKeys.isNotEmpty() }
        .forEach {
            ClientErrorReporter.report(
                "preset:parameter-filter",
                "PARAMETERS_OMITTED",
                "preset=${it.selected.presetUid}; version=${it.selected.versionUid}; keys=${it.omittedParameterKeys.joinToString(",")}"
            )
        }
    // Only publish the result if the selection has not changed while resolving.
    if (mutableSelectedPresets.value.map { it.versionUid } == selected.map { it.versionUid }) {
        // The check compares version UIDs in order, so a reordered selection also discards this
        // result.
        mutableFileDeliveryState.value = FileDeliveryState.Ready(useItems)
    }
}
