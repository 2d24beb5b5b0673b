/*
 * Four constants naming the profile sub-screens a caller can open.
 */
package com.bravovo.cloud

enum class ProfileDestination { EDIT, CREATIONS, DOWNLOADS, DRAFTS }
