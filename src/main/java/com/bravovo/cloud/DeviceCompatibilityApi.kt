/*
 * Calls the app API to list publishing devices and to resolve device compatibility, and turns the
 * JSON replies into typed results. listPublishingDevices maps the reply's items array. resolve
 * posts the device facts, format key, preset version and camera app details, then reads the
 * reply's device, camera and compatibility objects.
 */
package com.bravovo.cloud

import org.json.JSONObject

object DeviceCompatibilityApi {

    /**
     * Required fields use getString, so any item missing one throws a JSONException and fails the
     * whole list; a missing codename becomes an empty string instead.
     */
    suspend fun listPublishingDevices(): List<PublishingDevice> {
        val array = appApiCall("GET", "/app/v1/devices").getJSONArray("items")
        // Entries keep array order, and an empty items array gives an empty list.
        return List(array.length()) { index ->
            val item = array.getJSONObject(index)
            PublishingDevice(
                item.getString("deviceUid"),
                item.getString("brand"),
                item.getString("marketingName"),
                item.getString("model"),
                item.optString("codename"),
            )
        }
    }

    suspend fun resolve(
        facts: AndroidDeviceFacts,
        formatKey: String = "",
        presetVersionUid: String = "00000000-0000-0000-0000-000000000000",
    ): DeviceCompatibilityResult {
        val payload = JSONObject()
            .put("manufacturer", facts.manufacturer)
            .put("brand", facts.brand)
            .put("model", facts.model)
            .put("codename", facts.codename)
            .put("osVersion", facts.osVersion)
            .put("sdkInt", facts.sdkInt)
            .put("formatKey", formatKey)
            .put("presetVersionUid", presetVersionUid)
            .put("camera", facts.camera?.let {
                JSONObject()
                    .put("packageName", it.packageName)
                    .put("versionName", it.versionName)
                    .put("versionCode", it.versionCode)
            } ?: JSONObject.NULL)
        val response = appApiCall("POST", "/app/v1/device-compatibility/resolve", payload)
        // All three objects are required: getJSONObject throws if the reply lacks one.
        val device = response.getJSONObject("device")
        val camera = response.getJSONObject("camera")
        val compatibility = response.getJSONObject("compatibility")
        // Blank optional ids and versions become null through takeIf. A missing maxZipBytes, read
        // as 0, also becomes null, as does any negative value. The reason field stays a possibly
        // empty string.
        return DeviceCompatibilityResult(
            device = RecognizedDevice(
                RecognitionStatus.fromWire(device.getString("status")),
                device.optString("deviceUid").takeIf { it.isNotBlank() },
                device.getString("displayName"),
            ),
            camera = RecognizedCamera(
                RecognitionStatus.fromWire(camera.getString("status")),
                camera.optString("cameraUid").takeIf { it.isNotBlank() },
                camera.getString("displayName"),
            ),
            compatibility = CompatibilityConclusion(
                CompatibilityStatus.fromWire(compatibility.getString("status")),
                compatibility.optString("ruleUid").takeIf { it.isNotBlank() },
                compatibility.optString("ruleVersion").takeIf { it.isNotBlank() },
                compatibility.optString("codecVersion").takeIf { it.isNotBlank() },
                compatibility.optJSONObject("constraints")?.optInt("maxZipBytes")?.takeIf { it > 0 },
                compatibility.optString("reason"),
                compatibility.optJSONObject("parameterProfile")?.toTargetParameterProfile(),
            ),
        )
    }
}
