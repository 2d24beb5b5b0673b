/*
 * Validates login and registration fields against fixed rules and holds no state beyond one
 * compiled pattern. Checks nest: registration reuses the login checks, which reuse the per-field
 * checks. The error functions return the first failing rule's message, or null.
 */
package com.bravovo.cloud


object LoginFormValidator {
    private val usernamePattern = Regex("^[A-Za-z0-9_]{4,20}$")

    /**
     * Input is trimmed first, so a padded username still passes.
     */
    fun isUsernameValid(username: String): Boolean = usernamePattern.matches(username.trim())

    /**
     * The 72-byte cap matters only for multibyte text: 30 three-byte characters make 90 bytes and
     * fail, even though the length of 30 is in range.
     */
    fun isPasswordValid(password: String): Boolean =
        password.length in 8..64 && password.toByteArray(Charsets.UTF_8).size <= 72

    fun canLogin(username: String, password: String): Boolean =
        isUsernameValid(username) && isPasswordValid(password)

    fun canRegister(
        username: String,
        password: String,
        confirmation: String,
        agreed: Boolean,
    ): Boolean =
        agreed && canLogin(username, password) && password == confirmation

    fun loginError(username: String, password: String): String? = when {
        !isUsernameValid(username) -> "请输入 4–20 位字母、数字或下划线用户名"
        !isPasswordValid(password) -> "密码需为 8–64 位"
        else -> null
    }

    fun registrationError(
        username: String,
        password: String,
        confirmation: String,
        agreed: Boolean,
    ): String? = when {
        // Login problems are reported first, so a confirmation mismatch shows only once username
        // and password pass.
        loginError(username, password) != null -> loginError(username, password)
        password != confirmation -> "两次输入的密码不一致"
        !agreed -> "请先同意用户协议与隐私政策"
        else -> null
    }

    /**
     * Always 15 characters ("bravovo_" plus 8), which passes the 4–20 username rule.
     */
    fun randomUsername(): String =
        "bravovo_" + buildString {
            repeat(8) {
                append(USERNAME_CHARS.random())
            }
        }

    private const val USERNAME_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789_"
}
