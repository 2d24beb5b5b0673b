/*
 * Immutable value holding a workspace type, a preset version and two presence flags.
 */
package com.bravovo.cloud

data class RebuildManifest(
    val workspaceType: String,
    val presetVersion: Int,
    val activePresent: Boolean,
    val timePresent: Boolean,
)
