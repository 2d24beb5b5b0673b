/*
 * Immutable pair of a device UID and its display name; equality compares both fields.
 */
package com.bravovo.cloud

data class PublishingTarget(val deviceUid: String, val displayName: String)
