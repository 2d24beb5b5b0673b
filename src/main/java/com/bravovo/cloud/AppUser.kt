/*
 * Holds a user's identifier, names, phone, bio and status as strings.
 */
package com.bravovo.cloud

data class AppUser(
    val userUid: String,
    val username: String,
    val phoneMasked: String,
    val nickname: String,
    val bio: String,
    val status: String,
)
