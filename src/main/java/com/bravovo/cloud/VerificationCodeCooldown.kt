/*
 * Enforces a 30-second wait between verification code requests, measured from the send timestamp.
 */
package com.bravovo.cloud

import kotlin.math.ceil

object VerificationCodeCooldown {
    private const val WINDOW_MS = 30_000L

    fun canRequest(sentAtMs: Long?, nowMs: Long): Boolean {
        return sentAtMs == null || nowMs - sentAtMs >= WINDOW_MS
    }

    fun remainingSeconds(sentAtMs: Long?, nowMs: Long): Int {
        if (sentAtMs == null) return 0
        val elapsedMs = nowMs - sentAtMs
        val remainingMs = (WINDOW_MS - elapsedMs).coerceAtLeast(0L)
        // Partial seconds round up: sent at 0 and now 12_500 leaves 17_500 ms, shown as 18.
        return ceil(remainingMs / 1_000.0).toInt()
    }
}
