package com.bravovo.cloud

import android.content.Context

/**
 * The signed-in access token, kept in the app's private preferences.
 */
internal class SessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("bravovo-session", Context.MODE_PRIVATE)

    /**
     * commit() is synchronous, so false means the token was not stored and the caller can close the
     * server session instead of keeping an unsaved one.
     */
    fun save(token: String): Boolean = preferences.edit().putString(KEY_TOKEN, token).commit()

    fun token(): String? = preferences.getString(KEY_TOKEN, null)

    fun clear() {
        preferences.edit().remove(KEY_TOKEN).commit()
    }

    private companion object {
        const val KEY_TOKEN = "access_token"
    }
}
