/*
 * Keeps client error reports in a JSON array in shared preferences and uploads them in order on a
 * background IO coroutine. initialize must run first, because every entry point returns silently
 * until the application context is stored. Each report builds a payload, adds it to a queue that
 * holds only the newest MAX_PENDING items, then calls flush. flush sends the head item with the
 * session token and removes it only after the send succeeds. The crash handler writes uncaught
 * exceptions at once with commit so a later flush can upload them, and queue edits are serialized
 * on this object's monitor.
 */
package com.bravovo.cloud

import android.content.Context
import android.os.Build
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object ClientErrorReporter {
    private const val PREFS = "bravovo-client-errors"
    private const val QUEUE = "pending"
    private const val MAX_PENDING = 50
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope that later flushes reuse.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lets only one flush loop run at a time; while it is set, further flush calls return at once,
     * and their items wait for a later call.
     */
    private val flushing = AtomicBoolean(false)

    private lateinit var context: Context

    fun initialize(context: Context) {
        this.context = context.applicationContext
        installCrashHandler()
        flush()
    }

    fun installCrashHandler() {
        if (!::context.isInitialized) return
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Skipping when our handler is already installed stops repeated calls from wrapping it
        // inside itself.
        if (previous is BravovoCrashHandler) return
        Thread.setDefaultUncaughtExceptionHandler(BravovoCrashHandler(previous))
    }

    fun report(scene: String, error: Throwable, errorCode: String? = null) {
        if (!::context.isInitialized) return
        // A blank message falls back to the class name, so an IOException with no message is
        // reported as "IOException".
        val reason = error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName.ifBlank { "Throwable" }
        // An explicit code wins, then the AppApiException code, then the generic fallback.
        val code = errorCode ?: (error as? AppApiException)?.errorCode ?: "UNEXPECTED_FAILURE"
        enqueue(payload(scene, code, reason))
        flush()
    }

    fun report(scene: String, errorCode: String, reason: String) {
        if (!::context.isInitialized) return
        val normalizedReason = reason.ifBlank { errorCode.ifBlank { "UNKNOWN_ERROR" } }
        enqueue(payload(scene, errorCode, normalizedReason))
        flush()
    }

    internal fun recordUncaughtSynchronously(throwable: Throwable) {
        if (!::context.isInitialized) return
        val origin = throwable.stackTrace.firstOrNull { it.className.startsWith("com.bravovo.cloud") }
        val location = origin?.let { "${it.className.substringAfterLast('.')}:${it.lineNumber}" }
        val reason = listOfNotNull(
            throwable.javaClass.simpleName.ifBlank { "Throwable" },
            location,
            throwable.message?.takeIf { it.isNotBlank() },
        ).joinToString(" | ")
        val item = payload("app:uncaught-crash", "UNCAUGHT_EXCEPTION", reason)
        synchronized(this) {
            val old = queue()
            val next = JSONArray()
            // With 50 stored items the loop starts at 50 - 50 + 1 = 1, so it keeps 49 old items
            // and the new one makes 50.
            for (i in (old.length() - MAX_PENDING + 1).coerceAtLeast(0) until old.length()) next.put(old[i])
            next.put(item)
            // The process is about to die, so the write must complete before returning.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(QUEUE, next.toString())
                .commit()
        }
    }

    fun flush() {
        if (!::context.isInitialized || !flushing.compareAndSet(false, true)) return
        scope.launch {
            try {
                // With no token the queue stays as it is, and finally still clears the flag.
                val token = SessionStore(context).token() ?: return@launch
                while (true) {
                    // The head is read under the lock but sent outside it, so enqueue is not
                    // blocked while the network call runs.
                    val item = synchronized(this@ClientErrorReporter) { queue().optJSONObject(0) } ?: break
                    try {
                        ClientErrorApi.create(token, item)
                    } catch (_: Throwable) {
                        // Any send failure stops the loop and leaves the item at the head, to be
                        // retried on the next flush.
                        break
                    }
                    synchronized(this@ClientErrorReporter) {
                        val old = queue()
                        val next = JSONArray()
                        // The sent item is dropped only if it is still the head; a full queue may
                        // already have dropped it while it was being sent.
                        val sent = if (old.optJSONObject(0)?.toString() == item.toString()) 1 else 0
                        for (i in sent until old.length()) next.put(old[i])
                        save(next)
                    }
                }
            } finally {
                flushing.set(false)
            }
        }
    }

    @Synchronized
    private fun enqueue(item: JSONObject) {
        val old = queue()
        val next = JSONArray()
        // Keep only the newest entries so the queue never exceeds MAX_PENDING.
        for (i in (old.length() - MAX_PENDING + 1).coerceAtLeast(0) until old.length()) next.put(old[i])
        next.put(item)
        save(next)
    }

    private fun payload(scene: String, errorCode: String, reason: String): JSONObject {
        val device = runCatching { AndroidDeviceDetector.read(context) }.getOrNull()
        val appVersion = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }.getOrDefault("")
        // Disallowed characters become underscores, so "net error" becomes "NET_ERROR".
        val code = clean(errorCode.uppercase().replace(Regex("[^A-Z0-9_-]"), "_"), 80)
            .ifBlank { "UNEXPECTED_FAILURE" }
        // A reason that is blank after cleaning falls back to the normalized code.
        val safeReason = clean(reason, 1000).ifBlank { code }
        return JSONObject()
            .put("eventUid", UUID.randomUUID().toString())
            .put("occurredAt", Instant.now().toString())
            .put("scene", clean(scene, 120).ifBlank { "app:unknown" })
            .put("errorCode", code)
            .put("reason", safeReason)
            .put("manufacturer", clean(device?.manufacturer ?: Build.MANUFACTURER.orEmpty(), 80))
            .put("brand", clean(device?.brand ?: Build.BRAND.orEmpty(), 80))
            .put("model", clean(device?.model ?: Build.MODEL.orEmpty(), 120))
            .put("codename", clean(device?.codename ?: Build.DEVICE.orEmpty(), 120))
            .put("osVersion", clean(device?.osVersion ?: Build.VERSION.INCREMENTAL.orEmpty(), 200))
            .put("sdkInt", device?.sdkInt ?: Build.VERSION.SDK_INT)
            .put("cameraPackage", device?.camera?.packageName.orEmpty())
            .put("cameraVersion", clean(device?.camera?.versionName.orEmpty(), 160))
            .put("appVersion", clean(appVersion, 80))
    }

    /**
     * Line breaks and tabs are collapsed to single spaces before the value is trimmed and cut to
     * the limit.
     */
    private fun clean(value: String, limit: Int): String =
        value.replace(Regex("[\\r\\n\\t]+"), " ").trim().take(limit)

    internal fun queue(): JSONArray =
        try {
            // Unreadable stored JSON yields an empty array, so the next save replaces the bad
            // value.
            JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(QUEUE, "[]"))
        } catch (_: Throwable) {
            JSONArray()
        }

    internal fun save(value: JSONArray) {
        // apply writes in the background; the crash path uses commit instead because the process
        // may end first.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(QUEUE, value.toString()).apply()
    }

    private class BravovoCrashHandler(
        private val previous: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            // runCatching ensures a failure while recording still lets the previous handler run.
            runCatching { recordUncaughtSynchronously(throwable) }
            previous?.uncaughtException(thread, throwable)
        }
    }
}
