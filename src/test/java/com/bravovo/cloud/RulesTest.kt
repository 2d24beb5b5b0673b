/*
 * Checks the app's pure rules one at a time by calling its functions directly under Robolectric
 * with a bare Application, so no activity, server stub or screen is involved. Helpers at the top
 * build in-memory ZIPs and run them through PresetZipInspector, or hand PresetProtocolParser a
 * hand-built inspection. Most tests then compare returned values or rejection reasons with exact
 * expected ones. Two tests touch process state: the error-queue test fills ClientErrorReporter's
 * queue and records a crash, and the image test starts a local HTTP server on a free port and
 * stops it in a finally block.
 */
package com.bravovo.cloud

import android.app.Application
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the jobs rest on, one test per part, through the app's own functions (a plain Application: no server, no MCP). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RulesTest {
    /**
     * Read on every use rather than stored, so each test gets the application Robolectric set up
     * for it.
     */
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Writes each name and body pair as one entry in the given order without normalising names, so
     * tests can give the inspector raw paths with backslashes or dot segments; use closes the ZIP
     * stream so its central directory is written before toByteArray runs.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip -> entries.forEach { (name, body) -> zip.putNextEntry(ZipEntry(name)); zip.write(body); zip.closeEntry() } }
    }.toByteArray()
    /**
     * Runs the given inspector over the bytes as a stream; by default it is one built with its
     * default limits.
     */
    private fun inspect(bytes: ByteArray, inspector: PresetZipInspector = PresetZipInspector()) = inspector.inspect(bytes.inputStream())
    private fun rejected(reason: String) = ZipInspection.Rejected(reason)
    /**
     * Builds a Ready inspection by hand, giving every name the same body size and a total of 0, so
     * parser rules are tested without a real archive.
     */
    private fun parse(filename: String, vararg names: String, body: Long = 0) =
        PresetProtocolParser.parse(filename, ZipInspection.Ready(names.map { ZipInspection.Entry(it, body) }, 0))
    /**
     * Passes when the block throws anything; neither the exception type nor its message is
     * checked.
     */
    private fun assertThrows(block: () -> Unit) = assertTrue(runCatching(block).isFailure)

    @Test
    fun zipInspectionEnforcesItsLimitsAndRefusesUnsafePaths() {
        val empty = ByteArray(0)
        // Parent steps, absolute roots, drive letters, backslash-written parents and a bare
        // current-directory entry must all give the same unsafe-path reason; the name is the
        // assertion message, so a failure shows which path was let through.
        for (name in listOf("../evil", "/abs", "C:/win", "a/../../b", "a\\..\\b", "./")) {
            assertEquals(name, rejected("ZIP 包含不安全路径"), inspect(zip(name to empty)))
        }
        // Backslash counts as a separator, so a\b names the same entry as a/b and is a duplicate.
        assertEquals(rejected("ZIP 包含重复条目"), inspect(zip("a/b" to empty, "a\\b" to empty)))
        // Dot segments are dropped before comparing, so a/./b also collides with a/b.
        assertEquals(rejected("ZIP 包含重复条目"), inspect(zip("a/b" to empty, "a/./b" to empty)))
        // Accepted names come back normalised: ./a//b loses its leading dot and empty segment to
        // become a/b; sizes are uncompressed lengths and the last value, 3, is their total.
        assertEquals(
            ZipInspection.Ready(listOf(ZipInspection.Entry("a/b", 3), ZipInspection.Entry("c", 0)), 3),
            inspect(zip("./a//b" to "xyz".toByteArray(), "c" to empty)),
        )
        // Tiny limits make each boundary testable: exactly 2 entries, 10 bytes in one entry and 15
        // bytes in total are all still accepted.
        val small = PresetZipInspector(maxEntries = 2, maxEntryBytes = 10, maxTotalBytes = 15)
        assertTrue(inspect(zip("a" to ByteArray(10), "b" to ByteArray(5)), small) is ZipInspection.Ready)
        // Three entries exceed maxEntries = 2 even though every one is empty.
        assertEquals(rejected("ZIP 条目数量超过限制"), inspect(zip("a" to empty, "b" to empty, "c" to empty), small))
        // 11 bytes is one over the per-entry cap of 10.
        assertEquals(rejected("ZIP 单个条目超过限制"), inspect(zip("a" to ByteArray(11)), small))
        // 10 + 6 = 16 keeps each entry within its cap but is one over the total of 15.
        assertEquals(rejected("ZIP 解压总大小超过限制"), inspect(zip("a" to ByteArray(10), "b" to ByteArray(6)), small))
        // A small archive that inflates past the default 2 MiB entry limit.
        assertEquals(rejected("ZIP 单个条目超过限制"), inspect(zip("bomb" to ByteArray(3 shl 20))))
        // Bytes with no ZIP structure and an empty input both give the invalid-ZIP reason rather
        // than an empty Ready.
        assertEquals(rejected("不是有效的 ZIP 文件"), inspect("not a zip".toByteArray()))
        assertEquals(rejected("不是有效的 ZIP 文件"), inspect(empty))
    }

    @Test
    fun manualV3ParserReadsNamesAndRefusesWhatItCannotRead() {
        // The filename splits on underscores into type, device, creation time and name, with
        // everything after the third underscore kept as the name (My_Look); entry ac sets
        // activePresent, t sets timePresent, v_3 gives the version, and an unrecognised entry such
        // as notes is collected rather than refused.
        val ready = parse("Manual_houji_1700000000000_My_Look.zip", "ac", "p_pref_qc_camera_iso_key_1600", "p_pref_a_5", "t", "v_3", "notes")
        val draft = (ready as PresetParse.Ready).draft
        // A p_ entry's value is the text after its last underscore and the key is what lies
        // between, so p_pref_qc_camera_iso_key_1600 yields pref_qc_camera_iso_key = 1600.
        assertEquals(mapOf("pref_qc_camera_iso_key" to "1600", "pref_a" to "5"), draft.rawParameters)
        assertEquals(listOf("Manual", "houji", "1700000000000", "My_Look"), listOf(draft.workspaceType, draft.declaredDevice, draft.createdAtMs, draft.displayName))
        assertEquals(listOf(true, true), listOf(draft.activePresent, draft.timePresent))
        assertEquals(listOf("notes"), draft.unknownEntries)
        // A filename without the four-part pattern still parses, leaving the header fields null
        // and adding one warning that asks for device, time and name to be filled in by hand.
        val unnamed = (parse("preset.zip", "v_3", "p_k_1") as PresetParse.Ready).draft
        assertEquals(listOf(null, false, false), listOf(unnamed.workspaceType, unnamed.activePresent, unnamed.timePresent))
        assertEquals(listOf("原文件名无法提供设备、时间和名称，请手动补充"), unnamed.warnings)

        // Each case breaks one rule: a non-empty entry body, an entry inside a folder, no version,
        // two versions, version 2, a p_ entry lacking its key or value part, a key given twice, no
        // parameters at all, and the workspace type Auto.
        val refusals = mapOf(
            parse("x.zip", "v_3", "p_k_1", body = 1) to "当前预设格式要求条目正文为空",
            parse("x.zip", "v_3", "d/p_k_1") to "当前预设格式只支持根目录条目",
            parse("x.zip", "p_k_1") to "ZIP 缺少格式版本",
            parse("x.zip", "v_3", "v_4", "p_k_1") to "ZIP 包含冲突的格式版本",
            parse("x.zip", "v_2", "p_k_1") to "暂不支持这个预设格式版本",
            parse("x.zip", "v_3", "p_k") to "ZIP 包含无法解析的参数条目",
            parse("x.zip", "v_3", "p__1") to "ZIP 包含无法解析的参数条目",
            parse("x.zip", "v_3", "p_k_") to "ZIP 包含无法解析的参数条目",
            parse("x.zip", "v_3", "p_k_1", "p_k_2") to "ZIP 包含重复参数 k",
            parse("x.zip", "v_3", "ac", "t") to "ZIP 中没有预设参数",
            parse("Auto_houji_1_x.zip", "v_3", "p_k_1") to "暂不支持这个预设工作区类型",
        )
        refusals.forEach { (result, reason) -> assertEquals(PresetParse.Rejected(reason), result) }
    }

    @Test
    fun manualV3GenerationRoundTripsThroughTheInspectorAndParser() {
        // The values cover a plain number, a four-digit one and a signed decimal, so - and . must
        // survive inside an entry name.
        val raw = mapOf("pref_qc_camera_iso_key" to "1600", "pref_camera_whitebalance_key_new" to "4000", "pref_qc_camera_pro_exposure_value_key" to "-1.0")
        val zip = ManualV3ZipGenerator.generate("夜/景\n", "houji", 1_700_000_000_000, raw, activePresent = true, timePresent = false, maxZipBytes = 5120)
        // The display name is cleaned before going into the filename: the slash turns into a space
        // and the trailing newline is removed, giving 夜 景.
        assertEquals("Manual_houji_1700000000000_夜 景.zip", zip.filename)
        val inspection = inspect(zip.bytes) as ZipInspection.Ready
        // Entries come out sorted by name, each parameter written as p_<key>_<value>, with ac
        // present because activePresent is true and no t because timePresent is false.
        assertEquals(listOf("ac", "p_pref_camera_whitebalance_key_new_4000", "p_pref_qc_camera_iso_key_1600", "p_pref_qc_camera_pro_exposure_value_key_-1.0", "v_3"), inspection.entries.map { it.name })
        val draft = (PresetProtocolParser.parse(zip.filename, inspection) as PresetParse.Ready).draft
        // Parsing the generated file gives back the same map, so generator and parser agree on the
        // entry-name format.
        assertEquals(raw, draft.rawParameters)
        assertEquals(listOf("Manual", "houji", "夜 景", true, false), listOf(draft.workspaceType, draft.declaredDevice, draft.displayName, draft.activePresent, draft.timePresent))
        // A blank display name falls back to the default name 预设 in the filename.
        assertEquals("Manual_houji_1_预设.zip", ManualV3ZipGenerator.generate(" ", "houji", 1, raw, false, true, 5120).filename)

        // Every call below changes one argument of otherwise valid input.
        fun generate(raw: Map<String, String> = mapOf("k" to "1"), device: String = "houji", at: Long = 1, max: Int = 5120) =
            ManualV3ZipGenerator.generate("n", device, at, raw, true, true, max)
        // An underscore in a value would be misread, since the parser takes the value after the
        // last underscore; the same holds for an underscore in the device, which would shift the
        // filename split.
        assertThrows { generate(raw = mapOf("k" to "a_b")) }
        assertThrows { generate(raw = mapOf("k/x" to "1")) }
        assertThrows { generate(raw = mapOf("k" to "")) }
        // An empty map is refused, matching the parser's rule that a ZIP without parameters is
        // rejected.
        assertThrows { generate(raw = emptyMap()) }
        assertThrows { generate(device = "hou_ji") }
        assertThrows { generate(at = 0) }
        // 100 bytes cannot hold even this one-parameter archive with its headers and central
        // directory, so the size cap must make generation throw.
        assertThrows { generate(max = 100) }
    }

    @Test
    fun draftCodecRoundTripsEveryFieldReadsOlderFormatsAndRefusesDamage() {
        // Every field is filled, including a null version uid, an empty shooting advice, a target
        // with a blank name and multi-item lists, so any field the codec drops or reorders breaks
        // the round trip.
        val draft = PresetAuthoringDraft(
            parsed = ParsedPresetDraft(2, "Manual_houji_1_夜.zip", "Manual", "houji", "1", "夜", 3, true, false, mapOf("k" to "1", "j" to "2"), listOf("x"), listOf("w")),
            sourcePresetUid = "p", sourceVersionUid = null, targetDevices = listOf(PublishingTarget("d1", "Xiaomi 14"), PublishingTarget("d2", "")),
            coverUri = "file:///c.jpg", referenceUris = listOf("file:///a.jpg", "file:///b.jpg"), presetUid = "p", submittedVersionUid = "v",
            submittedVersionNumber = 0, name = "名", summary = "s", description = "d\nd", shootingAdvice = "", scene = "夜景",
            sceneUids = listOf("u1", "u2"), scenes = listOf("夜景", "街拍"),
        )
        assertEquals(draft, PresetDraftCodec.decode(PresetDraftCodec.encode(draft)))
        // A null version number must survive separately from 0.
        assertEquals(draft.copy(submittedVersionNumber = null), PresetDraftCodec.decode(PresetDraftCodec.encode(draft.copy(submittedVersionNumber = null))))

        // Format 6 ended before the scene lists (two empty lists are 8 bytes): its single scene becomes the list.
        val bytes = Base64.getUrlDecoder().decode(PresetDraftCodec.encode(draft.copy(sceneUids = emptyList(), scenes = emptyList())))
        // Byte 3 holds the format number: cutting the 8 trailing bytes and writing 6 there gives a
        // draft in the older layout.
        val format6 = bytes.copyOf(bytes.size - 8).also { it[3] = 6 }
        // This string is padded while the ones below are not, so decode is expected to read either
        // form.
        assertEquals(listOf("夜景"), PresetDraftCodec.decode(Base64.getUrlEncoder().encodeToString(format6))?.scenes)

        fun encoded(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        // A format number of 8 is refused, and so are one extra trailing byte and a missing last
        // byte, so decode must consume exactly all bytes.
        assertNull(PresetDraftCodec.decode(encoded(bytes.copyOf().also { it[3] = 8 })))
        assertNull(PresetDraftCodec.decode(encoded(bytes + 0.toByte())))
        assertNull(PresetDraftCodec.decode(encoded(bytes.copyOf(bytes.size - 1))))
        // A submissionUid that is not a UUID is refused on decode even though encode wrote it out.
        assertNull(PresetDraftCodec.decode(PresetDraftCodec.encode(draft.copy(submissionUid = "not-a-uuid"))))
        // Text that is not base64 gives null rather than an exception.
        assertNull(PresetDraftCodec.decode("%%%"))
    }

    @Test
    fun feedPathLeavesOutBlankFieldsEncodesTheRestAndClampsPaging() {
        // The query is trimmed but keeps its inner space, sent as +; the blank scene is left out;
        // the tag's & and = are percent-encoded so they cannot split the query string.
        val filter = DiscoveryFilter(query = " 夜 景 ", scene = " ", tag = "a&b=c", sort = "popular")
        // Page 0 is raised to 1 and pageSize 100 is cut to 50; the default filter's deviceUid is
        // GENERAL_DEVICE_UID and comes last.
        assertEquals(
            "/app/v1/presets?page=1&pageSize=50&q=%E5%A4%9C+%E6%99%AF&tag=a%26b%3Dc&sort=popular&deviceUid=$GENERAL_DEVICE_UID",
            presetListPath(filter, page = 0, pageSize = 100),
        )
        // An empty deviceUid drops that parameter altogether, and pageSize 0 is raised to 1 while
        // page 3 passes unchanged.
        assertEquals("/app/v1/presets?page=3&pageSize=1", presetListPath(DiscoveryFilter(deviceUid = ""), page = 3, pageSize = 0))
    }

    @Test
    fun feedCacheKeepsAPagePerFilterAndAtMostEightFilters() {
        val cache = PresetContentCache(context)
        val item = PresetListItem("p1", "v1", "城市蓝调", PresetAuthor("u", "追光者"), "夜景", listOf("蓝调"), "s", mapOf("ISO" to "100"), "https://x/c.png", listOf("s1"), listOf("夜景", "风光"))
        // The second item has no cover and no scenes, so the cache must keep a null and empty
        // lists.
        val page = PresetPage(listOf(item, item.copy(presetUid = "p2", coverUrl = null, scenes = emptyList())), total = 7, page = 2, pageSize = 2)
        cache.save(DiscoveryFilter(query = "蓝"), page)
        // The key trims the query: saving under 蓝 and reading with surrounding spaces returns the
        // same page.
        assertEquals(page, cache.page(DiscoveryFilter(query = " 蓝 ")))
        // A different tag is a different key, so nothing is found.
        assertNull(cache.page(DiscoveryFilter(query = "蓝", tag = "夜景")))

        val filters = (1..10).map { DiscoveryFilter(tag = "t$it") }
        // Each save carries a distinct total, the tag's length, so the read-back shows which save
        // it came from: t10 has length 3.
        filters.forEach { cache.save(it, page.copy(total = it.tag.length)) }
        // Of the 11 filters saved (the 蓝 query first, then t1 to t10), only 8 are still readable,
        // and the last one saved is among them.
        assertEquals(8, (filters + DiscoveryFilter(query = "蓝")).count { cache.page(it) != null })
        assertEquals(page.copy(total = 3), cache.page(filters.last()))
    }

    @Test
    fun sessionExpiresOnlyForAnInvalidSessionOfTheCurrentToken() {
        // Only an AppApiException with code SESSION_INVALID ends the session, and only when both
        // tokens are present and equal, so a late failure from an older token or after sign-out
        // does nothing.
        val invalid = AppApiException("登录已失效", "SESSION_INVALID")
        assertTrue(shouldExpireSession(invalid, "t1", "t1"))
        assertFalse(shouldExpireSession(invalid, "t1", "t2"))
        assertFalse(shouldExpireSession(invalid, "t1", null))
        assertFalse(shouldExpireSession(AppApiException("禁止", "FORBIDDEN"), "t1", "t1"))
        assertFalse(shouldExpireSession(IllegalStateException("SESSION_INVALID"), "t1", "t1"))
    }

    @Test
    fun updateIsOfferedOnlyWhenNewerAndWellFormedAndDownloadedOnlyFromAllowedUrls() {
        // Baseline: version 6 against installed 5, 1024 bytes, a 64-character lowercase hex digest
        // and a non-blank URL.
        val release = AppRelease(6, "0.1.5", "", "https://h/app.apk", 1024, "a".repeat(64))
        assertTrue(shouldOfferUpdate(5, release))
        // 300 MiB is still accepted, and an uppercase digest is accepted too.
        assertTrue(shouldOfferUpdate(5, release.copy(sizeBytes = 300L shl 20, sha256 = "A".repeat(64))))
        // Each copy breaks one rule: same version, zero size, one byte over 300 MiB, 63 hex
        // characters, a non-hex digit, a blank URL.
        listOf(
            release.copy(versionCode = 5), release.copy(sizeBytes = 0), release.copy(sizeBytes = (300L shl 20) + 1),
            release.copy(sha256 = "a".repeat(63)), release.copy(sha256 = "g".repeat(64)), release.copy(url = " "),
        ).forEach { assertFalse(it.toString(), shouldOfferUpdate(5, it)) }

        val api = URL("http://127.0.0.1:18443")
        // https on a host other than the API's is allowed without the debug flag.
        assertTrue(isAllowedUpdateUrl(URL("https://cdn.example.com/a.apk"), api, debug = false))
        // Plain http is allowed only in debug and only to the API's own host and port; another
        // port, the name localhost for the same address, or an ftp scheme is refused.
        assertTrue(isAllowedUpdateUrl(URL("http://127.0.0.1:18443/files/a.apk"), api, debug = true))
        assertFalse(isAllowedUpdateUrl(URL("http://127.0.0.1:18443/files/a.apk"), api, debug = false))
        assertFalse(isAllowedUpdateUrl(URL("http://127.0.0.1:8080/a.apk"), api, debug = true))
        assertFalse(isAllowedUpdateUrl(URL("http://localhost:18443/a.apk"), api, debug = true))
        assertFalse(isAllowedUpdateUrl(URL("ftp://127.0.0.1:18443/a.apk"), api, debug = true))
    }

    @Test
    fun reportFeedbackAndLoginFormsAcceptOnlyValidInput() {
        // Empty and whitespace-only text is refused; surrounding spaces do not count toward the
        // limit, as the 1000 padded characters show.
        assertFalse(isReportDescriptionValid(""))
        assertFalse(isReportDescriptionValid(" \n\t "))
        assertTrue(isReportDescriptionValid("  " + "好".repeat(1000) + "  "))
        // 1000 emoji pass although each is two UTF-16 chars, so the limit counts code points, not
        // chars.
        assertTrue(isReportDescriptionValid("😀".repeat(1000)))
        // 1001 characters is one over the limit.
        assertFalse(isReportDescriptionValid("a".repeat(1001)))

        // Feedback needs a batch, a chosen result, and no submission in progress or already done.
        assertTrue(feedbackEnabled("b", ImportResult.IMPORTED, submitting = false, submitted = false))
        assertFalse(feedbackEnabled(null, ImportResult.IMPORTED, false, false))
        assertFalse(feedbackEnabled("b", null, false, false))
        assertFalse(feedbackEnabled("b", ImportResult.PROBLEM, true, false))
        assertFalse(feedbackEnabled("b", ImportResult.PROBLEM, false, true))

        with(LoginFormValidator) {
            // Usernames are trimmed and must be 4 to 20 letters, digits or underscores; a hyphen
            // fails.
            assertEquals(listOf(false, true, true, true, false, false), listOf("abc", "abcd", " ab_9 ", "a".repeat(20), "a".repeat(21), "ab-cd").map(::isUsernameValid))
            // Passwords need 8 to 64 characters, yet 24 three-byte characters (72 UTF-8 bytes)
            // pass while 25 (75 bytes) fail far below 64 characters, so a byte limit applies as
            // well.
            assertEquals(listOf(false, true, true, false, true, false), listOf("1234567", "12345678", "x".repeat(64), "x".repeat(65), "密".repeat(24), "密".repeat(25)).map(::isPasswordValid))
            assertEquals("请输入 4–20 位字母、数字或下划线用户名", loginError("ab", "Passw0rd!"))
            assertEquals("密码需为 8–64 位", loginError("lightchaser", "short"))
            assertNull(loginError("lightchaser", "Passw0rd!"))
            assertEquals("两次输入的密码不一致", registrationError("new_user", "Passw0rd!", "Passw0rd?", true))
            assertEquals("请先同意用户协议与隐私政策", registrationError("new_user", "Passw0rd!", "Passw0rd!", false))
            assertTrue(canRegister("new_user", "Passw0rd!", "Passw0rd!", true))
            // A generated username must pass the same validator.
            assertTrue(isUsernameValid(randomUsername()))
        }
    }

    @Test
    fun errorQueueKeepsTheNewestFiftyAndRecordsACrash() {
        // The crash check below relies on initialize having hooked uncaught exceptions.
        ClientErrorReporter.initialize(context)
        // 55 reports push the queue past its cap of 50, so r0 to r4 are dropped and r5 to r54
        // remain in order.
        repeat(55) { ClientErrorReporter.report("test:$it", "net timeout", "r$it") }
        val queue = ClientErrorReporter.queue()
        assertEquals(50, queue.length())
        assertEquals("r5" to "r54", queue.getJSONObject(0).getString("reason") to queue.getJSONObject(49).getString("reason"))
        // The error code comes from the message: net timeout becomes NET_TIMEOUT.
        assertEquals("NET_TIMEOUT", queue.getJSONObject(49).getString("errorCode"))

        // error() throws IllegalStateException on a thread that nothing catches; join waits until
        // that thread has ended before the queue is read.
        Thread { error("boom") }.apply { start(); join() }
        val after = ClientErrorReporter.queue()
        val crash = after.getJSONObject(49)
        assertEquals(50, after.length())
        // The crash is one more entry, so r5 drops out and the crash sits last.
        assertEquals("r6", after.getJSONObject(0).getString("reason"))
        assertEquals("app:uncaught-crash" to "UNCAUGHT_EXCEPTION", crash.getString("scene") to crash.getString("errorCode"))
        // The reason has three parts split by |: the exception's simple name, the throwing frame
        // as a file in this test with a line number, and the message.
        assertTrue(crash.getString("reason"), crash.getString("reason").matches(Regex("IllegalStateException \\| RulesTest\\S*:\\d+ \\| boom")))
    }

    @Test
    fun twoViewsLoadingTheSameRemoteImageAtOnceBothGetIt() {
        // Read relative to the working directory, so the test must run from the module folder.
        val png = File("stubs/images/preset-blue-cover.png").readBytes()
        val bothSending = CountDownLatch(2)
        // Each reply stops half-way until both requests are in flight, so the two downloads overlap.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A cached pool gives each request its own thread; with one thread the first handler
            // would block in await and the second request would never be served.
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange ->
                exchange.sendResponseHeaders(200, png.size.toLong())
                exchange.responseBody.run { write(png, 0, png.size / 2); flush() }
                bothSending.countDown()
                // Each handler waits until both have sent their first half, for up to 10 seconds,
                // and the extra 300 ms keeps the two downloads overlapping.
                bothSending.await(10, TimeUnit.SECONDS)
                Thread.sleep(300)
                exchange.responseBody.write(png, png.size / 2, png.size - png.size / 2)
                exchange.close()
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/cover.png"
        // The image views' download step (legacy graphics can't decode what follows it).
        val fetch = Class.forName("com.bravovo.cloud.PublishingPreviewKt")
            .getDeclaredMethod("fetchPublishingImageFile", File::class.java, String::class.java).apply { isAccessible = true }
        // Two threads call the fetch at the same time with the same cache directory and URL.
        val views = Executors.newFixedThreadPool(2)
        // The receiver is null because the function is static on PublishingPreviewKt.
        val loads = List(2) { views.submit<Any> { fetch.invoke(null, context.cacheDir, url) } }
        try {
            // Each result must be a file holding the whole PNG, so neither call may return a
            // partial file or one the other is still writing.
            loads.forEach { assertArrayEquals(png, (it.get(20, TimeUnit.SECONDS) as File).readBytes()) }
        } finally {
            // Both run even when an assertion fails, so no thread or port is left open.
            views.shutdownNow()
            server.stop(0)
        }
    }

    @Test
    fun compatibilityProfileIsReadOnlyWhenWellFormed() {
        // Builds profile JSON that is valid by default; each argument lets one case break a single
        // field.
        fun profile(supported: List<String> = listOf("a", "b"), required: List<String> = listOf("a"), version: String = "r1", max: Int = 5120) =
            JSONObject().put("profileVersion", version).put("supportedRawParameterKeys", JSONArray(supported))
                .put("requiredRawParameterKeys", JSONArray(required)).put("maxZipBytes", max)
                .put("markers", JSONObject().put("activePresent", true).put("timePresent", false))
        // Lists become sets, and the two markers are read from the nested markers object.
        assertEquals(TargetParameterProfile("r1", setOf("a", "b"), setOf("a"), 5120, true, false), profile().toTargetParameterProfile())
        // An empty required list is accepted.
        assertEquals(emptySet<String>(), profile(required = emptyList()).toTargetParameterProfile().requiredRawParameterKeys)
        // Refused: a required key not among the supported ones, no supported keys, a duplicate, a
        // key with a slash, a blank key, a 201-character key, a blank version, a size cap of 0 and
        // no markers object.
        listOf(
            profile(required = listOf("c")), profile(supported = emptyList(), required = emptyList()), profile(supported = listOf("a", "a")),
            profile(supported = listOf("a", "b/c")), profile(supported = listOf("a", " ")), profile(supported = listOf("a", "x".repeat(201))),
            profile(version = " "), profile(max = 0), profile().apply { remove("markers") },
        ).forEach { assertThrows { it.toTargetParameterProfile() } }
    }

    @Test
    fun publishingTargetsStartOnThisPhoneAndKeepTheGeneralDeviceExclusive() {
        val general = PublishingDevice(GENERAL_DEVICE_UID, "通用", "通用机型", "BRAVOVO_GENERAL", "")
        val mi14 = PublishingDevice("d14", "Xiaomi", "Xiaomi 14", "23127PN0CC", "houji")
        val ultra = PublishingDevice("d15", "Xiaomi", "Xiaomi 14 Ultra", "24031PN0DC", "aurora")
        fun target(device: PublishingDevice) = PublishingTarget(device.deviceUid, device.marketingName)
        // The default target is this phone's device when the list has its uid, otherwise the
        // general device, otherwise nothing.
        assertEquals(listOf(target(mi14)), defaultPublishingTargets(listOf(general, mi14), "d14"))
        assertEquals(listOf(target(general)), defaultPublishingTargets(listOf(general, mi14), "other"))
        assertEquals(emptyList<PublishingTarget>(), defaultPublishingTargets(listOf(mi14), null))

        // Picking a specific device drops the general one, and later picks are added after it.
        val picked = togglePublishingTarget(togglePublishingTarget(listOf(target(general)), mi14), ultra)
        assertEquals(listOf(target(mi14), target(ultra)), picked)
        // Picking the general device replaces all others, and picking an already chosen device
        // removes it, down to an empty list.
        assertEquals(listOf(target(general)), togglePublishingTarget(picked, general))
        assertEquals(listOf(target(ultra)), togglePublishingTarget(picked, mi14))
        assertEquals(emptyList<PublishingTarget>(), togglePublishingTarget(listOf(target(general)), general))
    }

    @Test
    fun renderedReferencesReplaceTheirEarlierRenderingPutTheOwnPhotoFirstAndStopAtFive() {
        // The first rendering of scene:s1 is appended, the cover stays r1, and the source is
        // recorded.
        val first = mergeRenderedReferences(listOf("r1", "r2"), "r1", listOf(RenderedReferenceEntry("scene:s1", "u1")), emptyMap())
        assertEquals(MergedReferencesResult(listOf("r1", "r2", "u1"), "r1", mapOf("scene:s1" to "u1")), first)

        // Rendering scene:s1 again replaces its earlier result u1 in the same place, and since u1
        // was the cover, the cover moves to u2.
        val again = mergeRenderedReferences(listOf("r1", "u1", "r2"), "u1", listOf(RenderedReferenceEntry("scene:s1", "u2")), first.renderedBySource)
        assertEquals(MergedReferencesResult(listOf("r1", "u2", "r2"), "u2", mapOf("scene:s1" to "u2")), again)

        // The primary custom photo goes first and becomes the cover; the list stops at five, so r4
        // falls off and u3 does not fit, and only the placed sources are recorded.
        val own = mergeRenderedReferences(
            listOf("r1", "u2", "r2", "r3", "r4"), "r1",
            listOf(RenderedReferenceEntry("custom:p", "c1", isPrimaryCustom = true), RenderedReferenceEntry("scene:s2", "u3")), again.renderedBySource,
        )
        assertEquals(MergedReferencesResult(listOf("c1", "r1", "u2", "r2", "r3"), "c1", mapOf("scene:s1" to "u2", "custom:p" to "c1")), own)
        // A blank cover with nothing to merge gives a null cover.
        assertEquals(MergedReferencesResult(emptyList(), null, emptyMap()), mergeRenderedReferences(emptyList(), " ", emptyList(), emptyMap()))
    }

    @Test
    fun histogramNormalisesToTheTallestBinAndSpreadsLuminance() {
        val black = 0xFF000000.toInt()
        val white = 0xFFFFFFFF.toInt()
        val grey = 0xFF808080.toInt()
        // Two black, one white and one grey pixel in a 2×2 bitmap.
        val bitmap = Bitmap.createBitmap(intArrayOf(black, black, white, grey), 2, 2, Bitmap.Config.ARGB_8888)
        // Bins are scaled by the tallest: bin 0 holds 2 pixels and becomes 1, while grey 128 falls
        // in bin 1 (128 × 3 / 255 ≈ 1.5, truncated) and white in bin 3, each at 0.5.
        assertArrayEquals(floatArrayOf(1f, 0.5f, 0f, 0.5f), XiaomiPresetRenderer.computeLumaHistogram(bitmap, 4), 1e-6f)
        // Pure red, green and blue land in three separate bins, so luminance weighs the channels
        // differently instead of averaging them.
        val pure = XiaomiPresetRenderer.computeLumaHistogram(intArrayOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0xFF0000FF.toInt()), 64)
        assertEquals(listOf(7, 18, 36), pure.indices.filter { pure[it] > 0f })
        // No pixels gives 64 zeros, so 64 is the default bin count, and 0 bins gives an empty
        // array.
        assertArrayEquals(FloatArray(64), XiaomiPresetRenderer.computeLumaHistogram(IntArray(0)), 0f)
        assertEquals(0, XiaomiPresetRenderer.computeLumaHistogram(intArrayOf(white), 0).size)
        // Large pictures are sampled: 24 000 pixels alternating black and white read only every other pixel.
        val sampled = XiaomiPresetRenderer.computeLumaHistogram(IntArray(24_000) { if (it % 2 == 0) black else white }, 4)
        // Only the even indices are read, all black, so white never shows.
        assertArrayEquals(floatArrayOf(1f, 0f, 0f, 0f), sampled, 0f)
    }
}
