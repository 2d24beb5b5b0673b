/*
 * Converts raw preset parameters into labelled display values. Each entry is added only when its
 * raw key is present, some values are normalised or mapped through catalog helpers, and buildMap
 * keeps the fixed insertion order for display.
 */
package com.bravovo.cloud

fun displayPresetParameters(raw: Map<String, String>): Map<String, String> = buildMap {
    raw["pref_qc_camera_iso_key"]?.let {
        // Both "0" and "auto" in any casing show as AUTO; for example "400" passes through
        // unchanged.
        put("ISO", if (it == "0" || it.equals("auto", ignoreCase = true)) "AUTO" else it)
    }
    raw["pref_qc_camera_exposuretime_key"]?.let { put("快门时间", cameraShutterLabel(it)) }
    raw["pref_camera_whitebalance_key_new"]?.let { put("白平衡", XiaomiPresetCatalog.whiteBalanceDisplayLabel(it)) }
    raw["pref_qc_camera_pro_exposure_value_key"]?.let { put("EV", it) }
    // Only "1000" is shown as AF; every other focus position is shown as given.
    raw["pref_focus_position_key"]?.let { put("对焦位置", if (it == "1000") "AF" else it) }
    raw["pref_camera_pro_aperture_key"]?.let { put("光圈", XiaomiPresetCatalog.apertureDisplayLabel(it)) }
    raw["pref_camera_zoom_retain_key"]?.let { put("变焦", it) }
    raw["pref_camera_manually_lens"]?.let { put("镜头", it) }
    raw["pref_camera_raw_key"]?.let { put("输出格式", it) }
    raw["pref_camera_cv_type_key"]?.let { put("徕卡画质", XiaomiPresetCatalog.cvTypeDisplayName(it)) }
    // Blank values and the catalog's no-filter id are skipped, so no filter row appears for them.
    raw["pref_camera_shader_coloreffect_key_167"]
        ?.takeIf { it.isNotBlank() && it != XiaomiPresetCatalog.FILTER_NONE_ID }
        ?.let { put("滤镜", XiaomiPresetCatalog.filterDisplayName(it)) }
    raw["pref_camera_autoexposure_key"]?.let {
        // Only "1" and "2" select a specific mode; any other value, unknown ones included, shows
        // the average label.
        put("测光", when (it) { "1" -> "中央重点"; "2" -> "点测光"; else -> "平均测光" })
    }
    XiaomiPresetCatalog.customStyleAxes.forEach { axis ->
        raw[axis.key]?.toIntOrNull()?.takeIf { it != 0 }?.let {
            put(axis.label, if (it > 0) "+$it" else it.toString())
        }
    }
}
