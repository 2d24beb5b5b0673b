/*
 * Runs user journeys through MainActivity against a stub server: using presets from the feed or
 * from download history, writing to a picked folder when Downloads refuses, the device page,
 * profile, settings, app update and error reporting. Tests drive the screen by visible text or
 * content description and check results on screen, in MainViewModel, in files under host.storage,
 * or in the server's state. A custom rule builds a new HostRule per test, passing true only for
 * tests named appUpdate..., and wraps the compose rule so host exists before the activity starts.
 */
package com.bravovo.cloud

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import com.bravovo.stub.Documents
import com.bravovo.stub.HostRule
import com.bravovo.stub.Phone
import com.bravovo.stub.StubServer
import com.bravovo.stub.StubState
import com.bravovo.stub.long
import com.bravovo.stub.objects
import com.bravovo.stub.obj
import com.bravovo.stub.objOrNull
import com.bravovo.stub.text
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

/** J8, J9, J15-J18: using presets, the device, the profile, settings, the app update and error reporting. */
@RunWith(RobolectricTestRunner::class)
class UseAndAccountTest {
    /**
     * Set by the rule before each test body runs.
     */
    private lateinit var host: HostRule
    private val compose = createAndroidComposeRule<MainActivity>()

    // Only the app-update test gets a server that offers the release.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestRule { base, d -> HostRule(d.methodName.startsWith("appUpdate")).also { host = it }.apply(base, d) })
        .around(compose)

    /**
     * Looked up from the current activity each time, so it returns that activity's MainViewModel.
     */
    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    private fun has(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    private fun see(text: String, substring: Boolean = false) = compose.waitUntil(10_000) { has(text, substring) }
    /**
     * Clicks the first node with exactly this text after waiting for it, so with duplicates,
     * screen order decides.
     */
    private fun tap(text: String) {
        see(text)
        compose.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)
    }
    private fun tapIcon(description: String) =
        compose.onAllNodesWithContentDescription(description)[0].performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Finds the editable field by its current text or label, so a second call on one field must
     * name the value just written.
     */
    private fun type(field: String, value: String) = compose.onNode(hasSetTextAction() and hasText(field)).performTextReplacement(value)
    /**
     * Back runs through the dispatcher on the UI thread, as the system back button would.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    /** Waits for a condition the screen's nodes don't show; waitForIdle runs the main looper meanwhile. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }
    /**
     * Compares only the latest toast, so an earlier matching toast does not count once another has
     * shown.
     */
    private fun toast(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Every call into the server state holds its monitor for the whole block.
     */
    private fun <T> server(block: StubState.() -> T): T = host.server.state.let { synchronized(it) { it.block() } }
    /**
     * Logs in on the server state directly to get a token for server-side checks.
     */
    private fun serverToken() = server { login(obj("username" to "lightchaser", "password" to "Passw0rd!")).text("accessToken") }

    private fun signIn() {
        tap("我的")
        type("用户名", "lightchaser")
        type("密码", "Passw0rd!")
        tap("登录")
        see("追光者")
    }

    /** Adds the first [count] unselected presets of the feed to the selection and opens the use list. */
    private fun selectInFeedAndUse(count: Int): List<PresetListItem> {
        // Waits for compatibility to be Ready and for enough add buttons; each tap hits the first
        // remaining add button, so repeating picks the first count unselected items.
        until { vm.deviceCompatibilityState.value is DeviceCompatibilityState.Ready }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("加入本次使用").fetchSemanticsNodes().size >= count }
        repeat(count) { tapIcon("加入本次使用") }
        tap("已选 $count")
        tap("使用")
        see("共 $count 个预设，确认后开始准备")
        // Returns the ViewModel's selection, for comparing with files and server records.
        return vm.selectedPresets.value
    }

    @Test
    fun usePresetsFromTheFeedAndFromDownloadHistory() { // J8
        signIn()
        tap("发现")
        val picked = selectInFeedAndUse(2)
        // Each item's compatibility: usable items show no issue, so the batch can be used.
        picked.forEach { see(it.name) }
        compose.onNodeWithText("使用").assertIsEnabled()
        tap("使用")
        see("已准备 2 个预设")
        see(ManagedPresetStore.DIRECTORY)
        val zips = File(host.storage, ManagedPresetStore.DIRECTORY).listFiles()!!.toList()
        // Each file ends with _<preset name>.zip, so the text after the last underscore matches
        // the picked names in any order.
        assertEquals(picked.map { "${it.name}.zip" }.sorted(), zips.map { it.name.substringAfterLast('_') }.sorted())
        zips.forEach { zip ->
            assertTrue(zip.name, zip.name.startsWith("Manual_${Phone.CODENAME}_"))
            val entries = ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
            // Each file has the active, time and version entries and more than three pref
            // parameters.
            assertTrue(entries.toString(), entries.containsAll(listOf("ac", "t", "v_3")) && entries.count { it.startsWith("p_pref_") } > 3)
        }
        val token = serverToken()
        // The server records the use as one batch holding exactly the picked presets.
        val batch = server { downloadHistory(token, emptyMap()).objects("list").single() }
        assertEquals(picked.map { it.presetUid }.toSet(), batch.objects("items").map { it.text("presetUid") }.toSet())

        // Import feedback goes once; the button then stays disabled.
        tap("导入成功")
        type("使用体验", "两个都导入了")
        tap("提交反馈")
        see("已提交")
        compose.onNodeWithText("已提交").assertIsNotEnabled()
        val feedback = server { importFeedback.values.toList() }
        // Exactly one feedback record exists, tied to the batch with result IMPORTED.
        assertEquals(listOf(batch.text("batchUid") to "IMPORTED"), feedback.map { it.text("batchUid") to it.text("result") })

        // Selecting again from the download history.
        back()
        // Both items leave the selection first, so the later count of 2 comes only from history.
        repeat(2) { tapIcon("移出本次使用") }
        see("已选 0")
        tap("我的")
        tap("我的下载")
        tap("再次选择 2 个")
        see("共 2 个预设，确认后开始准备")
        assertEquals(picked.map { it.presetUid }.toSet(), vm.selectedPresets.value.map { it.presetUid }.toSet())
    }

    @Test
    fun useWritesToAGrantedDirectoryWhenDownloadsRefuses() { // J8
        // Registering the refusing provider under the MediaStore authority makes every insert into
        // Downloads throw, which leads the app to ask for a folder.
        Robolectric.setupContentProvider(RefusingDownloads::class.java, MediaStore.AUTHORITY)
        selectInFeedAndUse(1)
        tap("使用")
        // The folder picker is started for a result.
        until { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        val tree = DocumentsContract.buildTreeDocumentUri(Documents.AUTHORITY, "primary:Download/Presets")
        // The grant arrives as the picker's result on the UI thread; the tree points at
        // Download/Presets under the stub documents authority.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree)) }
        see("已准备 1 个预设")
        see("Download/Presets")
        // Exactly one zip is written in the granted folder under host.storage.
        assertEquals(1, File(host.storage, "Download/Presets").listFiles()!!.count { it.name.endsWith(".zip") })
    }

    @Test
    fun devicePageRecognisesThePhoneAndDetectsAgain() { // J9
        signIn()
        tap("设置")
        see("Xiaomi 14")
        tap("我的设备")
        see("小米相机")
        see(Phone.MODEL)
        // A phone the server doesn't know, then no server at all.
        ShadowBuild.setManufacturer("Acme")
        ShadowBuild.setBrand("Acme")
        ShadowBuild.setModel("X1")
        tap("重新识别")
        see("Acme X1")
        // With the server down, detecting again shows the connection error while the model still
        // shows.
        host.server.stop()
        tap("重新识别")
        see("暂时无法连接服务，请检查网络后重试")
        see("X1")
    }

    @Test
    fun profileTotalsEditAndPages() { // J15
        signIn()
        val totals = server { profile(serverToken()) }
        // Each row's label and the server's count for its key must sit on the same node, so a row
        // showing another row's number fails.
        listOf("我的创作" to "creationCount", "我的下载" to "downloadCount", "我的收藏" to "favoriteCount", "我的点赞" to "likeCount",
            "关注" to "followingCount", "粉丝" to "followerCount").forEach { (row, key) ->
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasText(row) and hasText(totals[key].toString())).fetchSemanticsNodes().isNotEmpty()
            }
        }
        tap("编辑资料")
        // Blanking the nickname disables saving.
        type("追光者", " ")
        compose.onNodeWithText("保存资料").assertIsNotEnabled()
        // The field now holds a single space, so it is found by that text.
        type(" ", "夜行者")
        type("夜景和街头，喜欢霓虹。", "只拍夜景")
        tap("保存资料")
        see("只拍夜景")
        see("夜行者")
        // The server's user record must hold the new nickname and bio.
        val user = server { me(serverToken()).objOrNull("user")!! }
        assertEquals(listOf("夜行者", "只拍夜景"), listOf(user.text("nickname"), user.text("bio")))

        tap("我的创作")
        listOf("霓虹夜行", "清晨风光", "城市蓝调").forEach { see(it) }
        see("已发布 · v2 · 校验通过")
        back()
        tap("我的下载")
        see("还没有成功使用记录")
        back()
        tap("草稿")
        see("还没有草稿")
    }

    @Test
    fun settingsPages() { // J16
        // A 3 MiB file in the image cache makes the size read 3.0 MB, and cleaning brings it to
        // 0.0 MB.
        File(compose.activity.cacheDir, "publishing-images").apply { mkdirs() }.resolve("cover").writeBytes(ByteArray(3 * 1_048_576))
        signIn()
        tap("设置")
        see("Xiaomi 14")
        see("3.0 MB")
        tap("清理缓存")
        tap("清理")
        toast("缓存已清理")
        see("0.0 MB")

        tap("用户反馈")
        // This short text leaves the submit button disabled.
        type("最多 1000 字", "太短")
        compose.onNodeWithText("提交反馈").assertIsNotEnabled()
        type("太短", "希望增加夜景预设")
        tap("提交反馈")
        toast("反馈已提交")
        assertEquals(listOf("希望增加夜景预设"), server { feedback.map { it.text("content") } })

        // Terms are html, privacy is markdown rendered to html.
        for ((row, html) in listOf("用户协议" to "<h1>Bravovo 用户协议</h1>", "隐私政策" to "<table>")) {
            tap(row)
            // The WebView is found through the window list because its content is not in the
            // compose tree; after back, no WebView remains.
            until { webViewData()?.contains(html) == true }
            tapIcon("返回")
            until { webViewData() == null }
        }

        tap("版本更新")
        // Without an offered release, the check ends with the up-to-date toast.
        toast("已是最新版本")

        // The token is kept so logout can be checked server-side: me with that token must start
        // failing.
        val token = vm.sessionStore.token()!!
        tap("退出登录")
        see("登录账号")
        until { runCatching { server { me(token) } }.isFailure }
    }

    @Test
    fun appUpdateOfferedDownloadedVerifiedAndInstalled() { // J17
        // The offer appears at start, before sign-in; dismissing it hides it until the check runs
        // again from settings.
        see("发现新版本 0.1.5")
        tap("稍后")
        compose.waitUntil(10_000) { !has("发现新版本 0.1.5") }
        signIn()
        tap("设置")
        tap("版本更新")
        see("发现新版本 0.1.5")

        // An APK signed by another key than the installed app's fails verification.
        val app = compose.activity.application
        // Editing the mutable package info swaps the installed app's signer for a certificate from
        // the fixtures, so the downloaded APK's signer no longer matches.
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        val signer = installed.signingInfo
        installed.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(File(host.fixtures, "tls.der").readBytes()))) }
        tap("立即更新")
        see("下载或校验失败，请重试")

        // With the real signer back, the download is expected to pass verification.
        installed.signingInfo = signer
        val states = mutableListOf<AppUpdateState>()
        // An unconfined collector records each state as it is emitted, so the brief Downloading
        // state at 100 is not missed between polls.
        val watch = CoroutineScope(Dispatchers.Unconfined)
        watch.launch { vm.appUpdateState.collect { synchronized(states) { states += it } } }
        tap("立即更新")
        until { shadowOf(compose.activity).peekNextStartedActivity() != null }
        watch.cancel()
        assertTrue(states.toString(), states.any { it is AppUpdateState.Downloading && it.progress == 100 })
        val install = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install intent points at the app's .updates authority, and the bytes it serves must
        // equal the release fixture.
        assertEquals("${app.packageName}.updates", install.data!!.authority)
        val bytes = app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertTrue(bytes.contentEquals(File(host.fixtures, "release.apk").readBytes()))
    }

    @Test
    fun failuresQueueWhileSignedOutAndAreSentAfterSignIn() { // J18
        // Waits for the feed before stopping the server, so later failures come from refreshing
        // scenes.
        see("城市蓝调")
        host.server.stop()
        fun last() = ClientErrorReporter.queue().let { q -> q.optJSONObject(q.length() - 1)?.getString("eventUid") }
        // Each refresh fails and adds an entry; waiting for the last eventUid to change keeps the
        // 55 failures separate.
        repeat(55) {
            val before = last()
            tap("刷新场景")
            until { last() != before }
        }
        // The uncaught crash on another thread is queued too, and the queue still holds 50.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        assertEquals(50, ClientErrorReporter.queue().length())

        // A new server started with the fixtures' keystore replaces the stopped one.
        host.server = StubServer.start(keystore = File(host.fixtures, "tls.p12"))
        signIn()
        val token = serverToken()
        // After sign-in the queued failures are sent, until the server's total reaches 50.
        until { server { listClientErrors(token, mapOf("pageSize" to "50")) }.long("total") == 50L }
        val rows = server { listClientErrors(token, mapOf("pageSize" to "50")) }.objects("list")
        // Each row has the scene-load, scenes API or crash scene, the crash row's reason carries
        // boom, and every row names this phone's model and camera package.
        assertTrue(rows.all { it.text("scene") in setOf("scene:load", "api:GET /app/v1/scenes", "app:uncaught-crash") })
        assertTrue(rows.single { it.text("errorCode") == "UNCAUGHT_EXCEPTION" }.text("reason").contains("boom"))
        assertTrue(rows.all { it.text("model") == Phone.MODEL && it.text("cameraPackage") == AndroidDeviceDetector.CAMERA_PACKAGE })
    }

    /** The data the open legal document's WebView was given, or null when none is open. */
    private fun webViewData(): String? {
        // Root views come from WindowManagerGlobal's private mViews by reflection, since the
        // WebView may sit in a window other than the activity's.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val roots = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<*>
        // Depth-first search through children, returning the first WebView found.
        fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        // Reads what Robolectric's shadow recorded from loadDataWithBaseURL; null when no WebView
        // exists or nothing was loaded that way.
        return roots.filterIsInstance<View>().firstNotNullOfOrNull(::find)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }
    }
}

/** A Downloads store the app may not write to (as when storage access is refused). */
class RefusingDownloads : ContentProvider() {
    override fun onCreate() = true
    /**
     * Any insert fails with SecurityException; the other operations return empty results.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = throw SecurityException("no access to Downloads")
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
