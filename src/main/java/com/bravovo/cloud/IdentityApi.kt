/*
 * Wraps the app's auth endpoints as suspend calls that build JSON bodies and send them through
 * appApiCall. Login and register turn the reply into an AppSession, while me and logout send a
 * token instead of a body.
 */
package com.bravovo.cloud

import org.json.JSONObject

object IdentityApi {
    /**
     * Asks for a code for this phone, always with purpose LOGIN; the reply is ignored.
     */
    suspend fun sendCode(phone: String) {
        val body = JSONObject()
            .put("phone", phone)
            .put("purpose", "LOGIN")
        appApiCall("POST", "/app/v1/auth/verification-codes", body)
    }

    suspend fun login(username: String, password: String): AppSession {
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
        // The getters throw if the reply lacks accessToken or user,
        // so no partial session is returned.
        val response = appApiCall("POST", "/app/v1/auth/login", body)
        return AppSession(response.getString("accessToken"), response.getJSONObject("user").toAppUser())
    }

    suspend fun register(username: String, password: String): AppSession {
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
        val response = appApiCall("POST", "/app/v1/auth/register", body)
        // Builds the session from the reply the same way login does.
        return AppSession(response.getString("accessToken"), response.getJSONObject("user").toAppUser())
    }

    suspend fun me(token: String): AppUser {
        val response = appApiCall("GET", "/app/v1/me", token = token)
        return response.getJSONObject("user").toAppUser()
    }

    suspend fun logout(token: String) {
        // Only the token is sent, and nothing is read back.
        appApiCall("DELETE", "/app/v1/auth/session", token = token)
    }
}
