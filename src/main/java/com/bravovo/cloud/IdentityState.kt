/*
 * Holds identity flags, the current user, and a message together with its error flag.
 */
package com.bravovo.cloud

data class IdentityState(
    val isRestoring: Boolean = false,
    val isLoading: Boolean = false,
    val user: AppUser? = null,
    val message: String? = null,
    val isError: Boolean = false,
)
