/*
 * Exception carrying a message and an optional error code, null by default.
 */
package com.bravovo.cloud

class AppApiException(message: String, val errorCode: String? = null) : Exception(message)
