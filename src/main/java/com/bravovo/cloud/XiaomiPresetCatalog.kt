/*
 * Holds camera preference keys, option tables and default values, all as strings. Both filter
 * lists feed one id-to-name lookup, built when the object loads. The label functions turn raw
 * stored values into display text and fold blank and sentinel values into an automatic label.
 * normalizeUniversalLensParameters cleans an incoming map and pins lens and zoom.
 * defaultOnlineRawParameters builds a fresh, complete baseline map on every call.
 */
package com.bravovo.cloud

object XiaomiPresetCatalog {

    /**
     * Filter id that means no filter; it heads the pro-mode list and is the default filter value.
     */
    const val FILTER_NONE_ID = "66048"
    const val KEY_APERTURE = "pref_camera_pro_aperture_key"
    const val KEY_CV_TYPE = "pref_camera_cv_type_key"
    const val KEY_EV = "pref_qc_camera_pro_exposure_value_key"
    const val KEY_FILTER = "pref_camera_shader_coloreffect_key_167"
    const val KEY_FOCUS = "pref_focus_position_key"
    const val KEY_FORMAT = "pref_camera_raw_key"
    const val KEY_ISO = "pref_qc_camera_iso_key"
    const val KEY_LENS = "pref_camera_manually_lens"
    const val KEY_METERING = "pref_camera_autoexposure_key"
    const val KEY_SHUTTER = "pref_qc_camera_exposuretime_key"
    const val KEY_WB = "pref_camera_whitebalance_key_new"
    const val KEY_ZOOM = "pref_camera_zoom_retain_key"
    const val MAIN_LENS_WIDE = "wide"
    const val MAIN_ZOOM_1X = "1.0"
    const val WB_AUTO_VALUE = "1"

    // 专业模式滤镜字典
val proModeFilters = listOf(
    XiaomiFilterOption(FILTER_NONE_ID, "原图", "原图"),
    XiaomiFilterOption("655590", "正片", "胶片"),
    XiaomiFilterOption("655591", "负片", "胶片"),
    XiaomiFilterOption("655411", "鲜艳", "徕卡"),
    XiaomiFilterOption("655412", "自然", "徕卡"),
    XiaomiFilterOption("655413", "单色", "徕卡"),
    XiaomiFilterOption("655414", "单色HC", "徕卡"),
    XiaomiFilterOption("655415", "漂棕", "徕卡"),
    XiaomiFilterOption("655416", "单色蓝", "徕卡"),
    XiaomiFilterOption("655417", "繁花如梦", "风味"),
    XiaomiFilterOption("655436", "黑金", "风味"),
    XiaomiFilterOption("655583", "赤霞红", "风味"),
    XiaomiFilterOption("655585", "远山青", "风味"),
    XiaomiFilterOption("655429", "生动", "风味"),
    XiaomiFilterOption("655447", "季风", "风味")
)

    // 标准风格作为补充滤镜库
    val compatStandardFilters = listOf(
        XiaomiFilterOption("655433", "自然（标准）", "标准"),
        XiaomiFilterOption("655443", "反转", "标准"),
        XiaomiFilterOption("655444", "韩胶", "标准"),
        XiaomiFilterOption("655445", "贝松", "标准"),
        XiaomiFilterOption("655446", "写意", "标准"),
        XiaomiFilterOption("655448", "京都", "标准"),
        XiaomiFilterOption("655449", "旧巷", "标准"),
        XiaomiFilterOption("655450", "松弛", "标准")
    )

    // 统一字典查询映射表
    private val filterNamesById = (proModeFilters + compatStandardFilters).associate { it.id to it.name }

    // 精细风格轴 Key
    val customStyleAxes = listOf(
        XiaomiStyleAxis("pref_qc_camera_style_tone_key", "对比度"),
        XiaomiStyleAxis("pref_qc_camera_style_color_temp_key", "冷暖调"),
        XiaomiStyleAxis("pref_qc_camera_style_color_tone_key", "青品调"),
        XiaomiStyleAxis("pref_qc_camera_style_vibrance_key", "饱和度"),
        XiaomiStyleAxis("pref_qc_camera_style_texture_key", "锐度")
    )
    /**
     * Keys of the style axes in the same order as customStyleAxes, for quick membership checks.
     */
    val customStyleKeys: Set<String> = customStyleAxes.mapTo(linkedSetOf()) { it.key }

    // 其他通用物理参数字典
    val cvTypes = listOf(
        XiaomiOptionItem("0", "徕卡生动"),
        XiaomiOptionItem("1", "徕卡经典")
    )

    val apertureChoices = listOf(
        XiaomiOptionItem("-1.0", "自动"),
        XiaomiOptionItem("1.42", "F1.42"),
        XiaomiOptionItem("1.63", "F1.63"),
        XiaomiOptionItem("2.0", "F2.0"),
        XiaomiOptionItem("2.8", "F2.8"),
        XiaomiOptionItem("4.0", "F4.0")
    )

    /**
     * Trims the id first. Null or blank gives the no-filter label, and an id in either list gives
     * its name. Any other id, such as 99, gives the custom label with the id appended.
     */
    fun filterDisplayName(id: String?): String {
        val clean = id?.trim().orEmpty()
        if (clean.isEmpty()) return "原图"
        return filterNamesById[clean] ?: "自定义滤镜 ($clean)"
    }

    /**
     * Only "1" maps to the classic label; null, blank and every other value fall back to the vivid
     * label, matching the default "0".
     */
    fun cvTypeDisplayName(value: String?): String {
        return when (value?.trim()) {
            "1" -> "徕卡经典"
            else -> "徕卡生动"
        }
    }

    /**
     * Blank, "0" and "1" all count as automatic, so both the default "1" and a zero value show
     * AUTO.
     */
    fun isAutoWhiteBalance(value: String?): Boolean {
        val clean = value?.trim().orEmpty()
        return clean.isEmpty() || clean == "0" || clean == "1"
    }

    fun whiteBalanceDisplayLabel(value: String?): String {
        // A non-automatic value is non-blank and so non-null here, and is shown as a temperature:
        // "5500" becomes "5500K".
        return if (isAutoWhiteBalance(value)) "AUTO" else "${value!!.trim()}K"
    }

    fun apertureDisplayLabel(value: String?): String {
        val clean = value?.trim().orEmpty()
        // Blank, the default "-1.0", zero in either form and the word AUTO in any case all mean
        // automatic aperture.
        if (clean.isEmpty() || clean == "-1.0" || clean == "0" || clean == "0.0" || clean.equals("AUTO", ignoreCase = true)) {
            return "自动"
        }
        // Adds the F prefix only when it is absent: "1.63" becomes "F1.63", while "f2.8" is kept
        // as written.
        return if (clean.startsWith("F", ignoreCase = true)) clean else "F$clean"
    }

    /**
     * Copies entries in their original order and drops any whose key or value is blank, so {a=1,
     * b=" "} becomes {a=1} before the lens reset.
     */
    fun normalizeUniversalLensParameters(raw: Map<String, String>): LinkedHashMap<String, String> {
        val normalized = LinkedHashMap<String, String>()
        raw.forEach { (key, value) ->
            if (key.isNotBlank() && value.isNotBlank()) {
                normalized[key] = value
            }
        }
        // 参数非空时显式复位当前镜头与变焦
        if (normalized.isNotEmpty()) {
            // These assignments overwrite any lens or zoom value from the input; an input with no
            // usable entries stays empty and gets no reset.
            normalized["pref_camera_manually_lens"] = "wide"
            normalized["pref_camera_zoom_retain_key"] = "1.0"
        }
        return normalized
    }

    /**
     * Lists every preference key with its baseline value, including all five style axes at zero,
     * in insertion order, so callers iterate the keys as written.
     */
    fun defaultOnlineRawParameters(): LinkedHashMap<String, String> {
        return linkedMapOf(
            // 1. 默认：徕卡生动
            "pref_camera_cv_type_key" to "0",

            // 2. 默认：原图滤镜 66048
            "pref_camera_shader_coloreffect_key_167" to FILTER_NONE_ID,

            // 3. 默认：白平衡 AUTO=1
            "pref_camera_whitebalance_key_new" to "1",

            // 4. 默认：快门、ISO、曝光补偿为 0
            "pref_qc_camera_exposuretime_key" to "0",
            "pref_qc_camera_iso_key" to "0",
            "pref_qc_camera_pro_exposure_value_key" to "0",

            // 5. 默认：对焦位置 1000
            "pref_focus_position_key" to "1000",

            // 6. 默认：自动光圈
            "pref_camera_pro_aperture_key" to "-1.0",

            // 7. 默认：广角镜头，变焦 1.0
            "pref_camera_manually_lens" to "wide",
            "pref_camera_zoom_retain_key" to "1.0",

            // 8. 默认：测光模式 1
            "pref_camera_autoexposure_key" to "1",

            // 9. 默认：JPEG 存储
            "pref_camera_raw_key" to "JPEG",

            // 10. 所有风格参数五项初始化为 0
            "pref_qc_camera_style_tone_key" to "0",        // 对比度
            "pref_qc_camera_style_color_temp_key" to "0", // 冷暖调
            "pref_qc_camera_style_color_tone_key" to "0", // 青品调
            "pref_qc_camera_style_vibrance_key" to "0",   // 饱和度
            "pref_qc_camera_style_texture_key" to "0"     // 锐度
        )
    }
}
