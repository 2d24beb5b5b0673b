/*
 * Describes a device by identifiers and names; displayName returns marketingName unchanged.
 */
package com.bravovo.cloud

data class PublishingDevice(
    val deviceUid: String,
    val brand: String,
    val marketingName: String,
    val model: String,
    val codename: String,
) {
    val displayName: String
        get() = marketingName
}
