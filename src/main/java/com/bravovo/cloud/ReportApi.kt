/*
 * Submits a community preset report to the app API as a POST whose JSON body carries the reason
 * and the trimmed description.
 */
package com.bravovo.cloud

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import org.json.JSONObject

object ReportApi {
    suspend fun submit(
        token: String,
        presetUid: String,
        reason: ReportReason,
        description: String,
    ) {
        appApiCall(
            method = "POST",
            path = "/app/v1/community/presets/${URLEncoder.encode(presetUid, StandardCharsets.UTF_8.name())}/reports",
            body = JSONObject()
                .put("reason", reason.apiValue)
                .put("description", description.trim()),
            token = token,
        )
    }
}
