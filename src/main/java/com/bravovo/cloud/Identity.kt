/*
 * Sends JSON requests to the app API and decodes the replies. appApiCall does the network work on
 * the IO dispatcher and passes the open connection to decodeAppResponse, which returns the data
 * object or throws AppApiException. Any failure is reported through ClientErrorReporter and then
 * rethrown.
 */
package com.bravovo.cloud

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * True only for SESSION_INVALID when the failing request used the token that is still current, so
 * a reply to an older token cannot end a newer session.
 */
fun shouldExpireSession(error: Throwable, requestToken: String, currentToken: String?): Boolean =
    (error as? AppApiException)?.errorCode == "SESSION_INVALID" && requestToken == currentToken

/**
 * getString throws JSONException when userUid, nickname or status is missing, while the opt fields
 * fall back to empty strings.
 */
fun JSONObject.toAppUser(): AppUser = AppUser(
    userUid = getString("userUid"),
    username = optString("username"),
    phoneMasked = optString("phoneMasked"),
    nickname = getString("nickname"),
    bio = optString("bio"),
    status = getString("status"),
)

suspend fun appApiCall(
    method: String,
    path: String,
    body: JSONObject? = null,
    token: String? = null,
): JSONObject = withContext(Dispatchers.IO) {
    val appConnection = (URL("${BuildConfig.API_BASE_URL}$path").openConnection() as HttpURLConnection)
    appConnection.requestMethod = method
    appConnection.connectTimeout = 60_000
    appConnection.readTimeout = 60_000
    appConnection.setRequestProperty("Accept", "application/json")
    token?.let { appConnection.setRequestProperty("Authorization", "Bearer $it") }
    if (body != null) appConnection.setRequestProperty("Content-Type", "application/json")

    try {
        if (body != null) {
            appConnection.doOutput = true
            appConnection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
        }
        decodeAppResponse(appConnection)
    } catch (error: Throwable) {
        // Failures of the error-reporting endpoint itself are not reported.
        if (!path.startsWith(ClientErrorApi.PATH)) {
            ClientErrorReporter.report("api:$method $path", error)
        }
        throw error
    } finally {
        // Runs after both success and failure, so the connection is always released.
        appConnection.disconnect()
    }
}

fun decodeAppResponse(appConnection: HttpURLConnection): JSONObject {
    val status = appConnection.responseCode
    val inputStream = if (status in 200..299) appConnection.inputStream else appConnection.errorStream
    val text = inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
    val json = try {
        // A null or empty body becomes "", which is not valid JSON, so it ends in the
        // AppApiException below.
        JSONObject(text.orEmpty())
    } catch (_: Throwable) {
        throw AppApiException("服务返回了无法识别的内容")
    }
    val data = json.optJSONObject("data") ?: JSONObject()
    // A missing code defaults to 7, so a reply without a code counts as a failure, and a 401 fails
    // even when code is 0.
    if (status == 401 || json.optInt("code", 7) != 0) {
        val errorCode = data.optString("errorCode").ifBlank { null }
        throw AppApiException(json.optString("msg", "请求失败"), errorCode)
    }
    return data
}
