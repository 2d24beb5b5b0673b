/*
 * Pairs a user's uid with the nickname shown for that author.
 */
package com.bravovo.cloud

data class PresetAuthor(val userUid: String, val nickname: String)
