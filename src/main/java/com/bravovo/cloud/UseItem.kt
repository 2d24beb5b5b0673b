/*
 * Bundles a chosen preset with its optional detail, compatibility check, issue and export
 * parameters.
 */
package com.bravovo.cloud

data class UseItem(
    val selected: PresetListItem,
    val detail: PresetDetail? = null,
    val compatibility: DeviceCompatibilityResult? = null,
    val issue: String? = null,
    val exportParameters: Map<String, String> = emptyMap(),
    val omittedParameterKeys: List<String> = emptyList(),
    val targetProfile: TargetParameterProfile? = null
) {
    /**
     * True only with detail loaded, no issue and a non-empty export map.
     */
    val canUse: Boolean
        get() = detail != null && issue == null && exportParameters.isNotEmpty()
}
