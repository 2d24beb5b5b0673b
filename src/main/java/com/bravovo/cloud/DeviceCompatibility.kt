/*
 * Works out how the app treats the local device: whether it can take preset writes, which name to
 * show, which publishing targets to preselect or toggle, and which compatibility state detection
 * ends in. Facts are read before the resolver runs, so each stage's failure maps to its own state.
 * Parsed profiles are validated key by key.
 */
package com.bravovo.cloud

import java.util.concurrent.CancellationException
import org.json.JSONObject

const val GENERAL_DEVICE_UID = "00000000-0000-7000-8000-000000000001"
const val GENERAL_DEVICE_MODEL = "BRAVOVO_GENERAL"

/**
 * Built-in profile with no required keys; it meets every rule that toTargetParameterProfile
 * enforces on parsed profiles.
 */
val genericManualV3Profile = TargetParameterProfile(
    profileVersion = "xiaomi-manual-v3-common-samples-r1",
    supportedRawParameterKeys = setOf(
        "pref_camera_autoexposure_key",
        "pref_camera_cv_type_key",
        "pref_camera_manually_lens",
        "pref_camera_pro_aperture_key",
        "pref_camera_raw_key",
        "pref_camera_shader_coloreffect_key_167",
        "pref_camera_ultra_pixel_167",
        "pref_camera_whitebalance_key_new",
        "pref_camera_zoom_retain_key",
        "pref_focus_position_key",
        "pref_qc_camera_exposuretime_key",
        "pref_qc_camera_iso_key",
        "pref_qc_camera_pro_exposure_value_key",
        "pref_qc_camera_style_color_temp_key",
        "pref_qc_camera_style_color_tone_key",
        "pref_qc_camera_style_texture_key",
        "pref_qc_camera_style_tone_key",
        "pref_qc_camera_style_vibrance_key",
    ),
    requiredRawParameterKeys = emptySet(),
    maxZipBytes = 5120,
    activePresent = true,
    timePresent = true,
)

fun manualV3WriteCandidateIssue(facts: AndroidDeviceFacts): String? {
    val camera = facts.camera
    // The first failing check supplies the message, so a device failing several checks reports
    // only the earliest; null means all four passed.
    return when {
        !facts.manufacturer.equals("Xiaomi", ignoreCase = true) -> "当前设备尚未建立预设写入档案"
        camera == null || camera.packageName != AndroidDeviceDetector.CAMERA_PACKAGE -> "未检测到支持的小米相机"
        camera.versionName.isBlank() || camera.versionCode <= 0 -> "未读取到小米相机版本"
        facts.osVersion.isBlank() -> "未读取到系统构建版本"
        else -> null
    }
}

/**
 * Uses the catalog's marketing name only when the catalog is Ready, has an item with this
 * deviceUid, and that name is non-null; otherwise it uses device.displayName.
 */
fun deviceDisplayName(device: RecognizedDevice, catalog: DeviceCatalogState): String =
    ((catalog as? DeviceCatalogState.Ready)?.items?.firstOrNull { it.deviceUid == device.deviceUid }?.marketingName)
        ?: device.displayName

// Falls back to the general device when the current device is not in the list.
fun defaultPublishingTargets(devices: List<PublishingDevice>, currentDeviceUid: String?): List<PublishingTarget> =
    devices.firstOrNull { it.deviceUid == currentDeviceUid }
        ?.let { device -> listOf(PublishingTarget(device.deviceUid, device.displayName)) }
        ?: devices.firstOrNull { it.deviceUid == GENERAL_DEVICE_UID }
            ?.let { device -> listOf(PublishingTarget(device.deviceUid, device.displayName)) }
        ?: emptyList()

// The general device is exclusive: selecting it clears others, selecting another device drops it.
fun togglePublishingTarget(selected: List<PublishingTarget>, device: PublishingDevice): List<PublishingTarget> =
    if (selected.any { it.deviceUid == device.deviceUid }) {
        // Toggling an already selected device removes it and keeps the rest in order.
        selected.filterNot { it.deviceUid == device.deviceUid }
    } else {
        PublishingTarget(device.deviceUid, device.displayName).let { target ->
            if (device.deviceUid == GENERAL_DEVICE_UID) {
                listOf(target)
            } else {
                // Example: selected [general] and toggling A gives [A]; selected [A] and toggling
                // B gives [A, B].
                selected.filterNot { it.deviceUid == GENERAL_DEVICE_UID } + target
            }
        }
    }

/**
 * Every error gives the same message.
 */
fun deviceFailureMessage(error: Throwable): String = "暂时无法连接服务，请检查网络后重试"

suspend fun resolveDeviceState(
    readFacts: () -> AndroidDeviceFacts,
    resolve: suspend (AndroidDeviceFacts) -> DeviceCompatibilityResult,
): DeviceCompatibilityState {
    // Without facts nothing can be shown, so this failure becomes Failed rather than Detected.
    val facts = try {
        readFacts()
    } catch (_: Throwable) {
        return DeviceCompatibilityState.Failed("未能读取本机设备信息")
    }
    return try {
        DeviceCompatibilityState.Ready(facts, resolve(facts))
    } catch (error: Throwable) {
        // Cancellation is rethrown so the coroutine still stops; any other resolver failure keeps
        // the facts in Detected.
        if (error is CancellationException) throw error
        DeviceCompatibilityState.Detected(facts, deviceFailureMessage(error))
    }
}

private fun JSONObject.parameterKeys(name: String): Set<String> {
    val array = getJSONArray(name)
    return buildSet {
        for (index in 0 until array.length()) {
            val key = array.getString(index)
            // A key that is blank, over 200 characters, or contains a slash, backslash or control
            // character throws IllegalArgumentException.
            require(key.isNotBlank() && key.length <= 200 && key.none { it == '/' || it == '\\' || it.isISOControl() }) {
                "相机能力档案包含无效参数键"
            }
            // add returns false for a repeat, so a duplicate throws IllegalStateException instead
            // of being merged.
            check(add(key)) { "相机能力档案包含重复参数键" }
        }
    }
}

internal fun JSONObject.toTargetParameterProfile(): TargetParameterProfile {
    val supported = parameterKeys("supportedRawParameterKeys")
    val required = parameterKeys("requiredRawParameterKeys")
    // Required may be empty but must be a subset: supported {a, b} with required {b} passes,
    // required {c} fails.
    require(supported.isNotEmpty() && supported.containsAll(required)) {
        "相机能力档案缺少支持参数"
    }
    val markers = getJSONObject("markers")
    return TargetParameterProfile(
        profileVersion = getString("profileVersion").also { require(it.isNotBlank()) { "相机能力档案缺少版本" } },
        supportedRawParameterKeys = supported,
        requiredRawParameterKeys = required,
        maxZipBytes = getInt("maxZipBytes").also { require(it > 0) { "相机能力档案缺少 ZIP 限制" } },
        activePresent = markers.getBoolean("activePresent"),
        timePresent = markers.getBoolean("timePresent"),
    )
}
