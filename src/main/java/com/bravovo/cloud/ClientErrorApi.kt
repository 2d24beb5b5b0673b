/*
 * Posts client error reports to the app API and lists the caller's own reports; each call is
 * authenticated by the token and uses one shared path.
 */
package com.bravovo.cloud

import org.json.JSONArray
import org.json.JSONObject

internal object ClientErrorApi {
    const val PATH = "/app/v1/client-errors"

    suspend fun create(token: String, body: JSONObject) {
        appApiCall("POST", PATH, body, token)
    }

    suspend fun listMine(token: String, pageSize: Int = 20): List<ClientErrorLog> {
        // Only page one is requested, and pageSize is clamped to 1..50, so 80 becomes 50.
        val query = "?page=1&pageSize=${pageSize.coerceIn(1, 50)}"
        val result = appApiCall("GET", "$PATH$query", token = token)
        // A response with no list array yields an empty list.
        val rows = result.optJSONArray("list") ?: JSONArray()
        return buildList(rows.length()) {
            for (index in 0 until rows.length()) {
                val row = rows.getJSONObject(index)
                // getString throws on any absent field except model.
                add(
                    ClientErrorLog(
                        eventUid = row.getString("eventUid"),
                        occurredAt = row.getString("occurredAt"),
                        scene = row.getString("scene"),
                        errorCode = row.getString("errorCode"),
                        reason = row.getString("reason"),
                        model = row.optString("model"),
                    )
                )
            }
        }
    }
}
