/*
 * Holds one client error report as parsed from the listing response.
 */
package com.bravovo.cloud

data class ClientErrorLog(
    val eventUid: String,
    val occurredAt: String,
    val scene: String,
    val errorCode: String,
    val reason: String,
    val model: String,
)
