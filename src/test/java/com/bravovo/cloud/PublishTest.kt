/*
 * Runs publishing journeys through MainActivity under Robolectric: importing a shared or picked
 * ZIP, creating a preset step by step, saving and deleting drafts, publishing, and registering
 * with session restore and expiry. PublishTestFiles plays another app's content provider, serving
 * files registered in its static map under content URIs. pick answers whichever picker the last
 * tap started. Each test launches the activity itself through ActivityScenario, so the compose
 * rule is empty and the launching intent can vary. Checks read MainViewModel state next to the
 * screen, and server results are read under a lock on the stub's state.
 */
package com.bravovo.cloud

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bravovo.stub.HostRule
import com.bravovo.stub.StubState
import com.bravovo.stub.obj
import com.bravovo.stub.objects
import com.bravovo.stub.strings
import com.bravovo.stub.text
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Another app's files, as a share or the system picker hands them over: content://publish.test.files/<name>. */
class PublishTestFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * The type follows the name alone: .png gives image/png and any other name is offered as a
     * ZIP, whatever its bytes.
     */
    override fun getType(uri: Uri) = if (uri.lastPathSegment!!.endsWith(".png")) "image/png" else "application/zip"
    /**
     * Answers only the display-name column, with the URI's last segment; an imported draft is
     * named after its file.
     */
    override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * getValue throws for a name that was never registered with serve.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files.getValue(uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * Writes are refused: nothing is inserted, updated or deleted.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    /**
     * Shared by the provider and the tests; entries persist and a reused name overwrites the
     * earlier file.
     */
    companion object { val files = HashMap<String, File>() }
}

/** J10-J14: import a preset ZIP, create and edit, drafts, publish, account. */
@RunWith(RobolectricTestRunner::class)
// At more than 320dp wide, Robolectric never idles while a text field shows in a dialog (robolectric#8460).
@Config(qualifiers = "w320dp-h760dp-xhdpi")
class PublishTest {
    private val host = HostRule()
    /**
     * Empty because each test launches the activity itself, with its own intent.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(host).around(compose)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Fetched afresh through onActivity on every read, so it follows the new activity after a
     * relaunch.
     */
    private val activity: MainActivity get() { lateinit var a: MainActivity; scenario.onActivity { a = it }; return a }
    /**
     * Returns the activity's existing MainViewModel rather than creating one.
     */
    private val vm get() = ViewModelProvider(activity)[MainViewModel::class.java]
    /**
     * Throws unless the import state is Ready, so reads only make sense while an editor is open.
     */
    private val draft get() = (vm.importState.value as ImportState.Ready).draft

    /**
     * Registers the provider under the authority that serve's URIs use, before each test.
     */
    @Before fun files() { Robolectric.setupContentProvider(PublishTestFiles::class.java, "publish.test.files") }
    /**
     * Only tests that launched the activity have a scenario to close.
     */
    @After fun close() { if (::scenario.isInitialized) scenario.close() }

    /**
     * setClass keeps the intent's action, type and extras, so a share intent reaches MainActivity
     * as sent.
     */
    private fun start(intent: Intent = Intent()) { scenario = ActivityScenario.launch(intent.setClass(app, MainActivity::class.java)) }
    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    private fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun see(m: SemanticsMatcher) = compose.waitUntil(10_000) { has(m) }
    private fun see(text: String) = see(hasText(text))
    private fun tap(m: SemanticsMatcher) {
        see(m and hasClickAction())
        compose.onAllNodes(m and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    }
    private fun tap(text: String) = tap(hasText(text))
    /**
     * onNode needs exactly one editable node carrying the label text; the field's whole content is
     * replaced.
     */
    private fun type(field: String, value: String) = compose.onNode(hasSetTextAction() and hasText(field)).performTextReplacement(value)
    /**
     * Locks the stub's state for the whole block, so reads do not race the server threads
     * answering the app.
     */
    private fun <T> server(block: StubState.() -> T): T = host.server.state.let { synchronized(it) { it.block() } }

    /**
     * The name is encoded into the URI; its last segment decodes back to the map key.
     */
    private fun serve(name: String, file: File): Uri {
        PublishTestFiles.files[name] = file
        return Uri.parse("content://publish.test.files/" + Uri.encode(name))
    }
    /**
     * Writes the bytes to a temp file removed when the JVM exits.
     */
    private fun serve(name: String, bytes: ByteArray) = serve(name, File.createTempFile("share", ".bin").apply { writeBytes(bytes); deleteOnExit() })
    private fun png(name: String) = serve("$name.png", File("stubs/images/$name.png"))

    /** Answers the picker the last tap opened with [uris]. */
    private fun pick(vararg uris: Uri) {
        // The first URI goes in data and every URI in clipData, as a multi-select picker returns
        // them. The result answers the last started activity-for-result, which
        // nextStartedActivityForResult takes, so each pick answers one picker.
        val shadow = shadowOf(activity)
        val data = Intent().setData(uris[0])
        data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    /** Taps the material gallery's control [index] (its labels are hidden): the clickables after 保存草稿, in
     *  order: per reference (tile, remove, set cover), the add tile, then the cover (tile, or image and re-pick). */
    private fun material(index: Int) {
        // Counts from the 保存草稿 button. For example, with three references: index 0 to 8 are their
        // controls, 9 the add tile, 10 and 11 the cover image and re-pick; reference 1's set-cover
        // is 3 × 1 + 2 = 5.
        val all = compose.onAllNodes(hasClickAction())
        // Nodes without text map to null; a node's several texts are joined into one string.
        val texts = all.fetchSemanticsNodes().map { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
        all[texts.indexOf("保存草稿") + 1 + index].performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * The clickable ISO row showing the given value.
     */
    private fun iso(value: String) = hasText("ISO") and hasText(value) and hasClickAction()
    /**
     * Opens the ISO editor, replaces the 数值 field, confirms and waits for the row to show the new
     * value.
     */
    private fun setIso(value: String) {
        tap(hasText("ISO"))
        type("数值", value)
        tap("确定")
        see(iso(value))
    }

    private fun signIn() {
        tap("我的")
        type("用户名", "lightchaser")
        type("密码", "Passw0rd!")
        tap("登录")
        see("追光者")
    }

    @Test
    fun importSharedOrPickedPresetZip() { // J10
        // Builds a preset ZIP with three raw parameters, no time marker and a 5120-byte limit.
        val zip = ManualV3ZipGenerator.generate("晨雾", "houji", 1_700_000_000_000, linkedMapOf(
            XiaomiPresetCatalog.KEY_ISO to "400", XiaomiPresetCatalog.KEY_FILTER to "655590", XiaomiPresetCatalog.KEY_WB to "1",
        ), activePresent = true, timePresent = false, maxZipBytes = 5120)
        // Launches the app as the target of a share, with the ZIP as its stream.
        start(Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, serve(zip.filename, zip.bytes)))
        // The shared ZIP opens as a draft in the publish tab's editor, named after the file.
        see("1 参数")
        see("晨雾")
        see(iso("400"))
        see("正片")
        // Only ISO and filter are compared; other parsed keys are ignored.
        assertEquals(mapOf(XiaomiPresetCatalog.KEY_ISO to "400", XiaomiPresetCatalog.KEY_FILTER to "655590"),
            draft.parsed.rawParameters.filterKeys { it == XiaomiPresetCatalog.KEY_ISO || it == XiaomiPresetCatalog.KEY_FILTER })
        // The time flag and declared device come from the generated ZIP's markers.
        assertEquals(false to "houji", draft.parsed.timePresent to draft.parsed.declaredDevice)

        // A picked file that is no ZIP gets a clear message and no editor.
        tap("退出")
        tap("导入预设 ZIP")
        // A .zip name with text content; the provider still offers it as a ZIP.
        pick(serve("notes.zip", "not a zip".toByteArray()))
        see("不是有效的 ZIP 文件")
        // The import ends in exactly this Failed state, with no draft.
        assertEquals(ImportState.Failed("不是有效的 ZIP 文件"), vm.importState.value)
    }

    @Test
    fun createOnlineAndEditEveryPart() { // J11
        start()
        tap("发布")
        tap("在线创作")
        see("我的预设")
        // Parameters: a typed value and a choice.
        setIso("400")
        tap(hasText("滤镜"))
        tap("正片")
        compose.waitUntil(10_000) { !has(hasText("滤镜")) }
        see("正片")

        // Materials: three references from the gallery (the first becomes the cover), then a cover of its own,
        // then the second reference as cover, then the first reference removed.
        tap("下一步")
        // With no references yet, control 0 is the add tile.
        material(0)
        pick(png("preset-blue-cover"), png("preset-blue-ref-1"), png("preset-dawn-cover"))
        // Three picks become three references, and the first is used as cover.
        compose.waitUntil(10_000) { draft.referenceUris.size == 3 }
        val refs = draft.referenceUris
        assertEquals(refs[0], draft.coverUri)
        see(hasContentDescription("3") and hasClickAction())
        // Index 11 is the cover's re-pick control while three references exist.
        material(3 * 3 + 2)
        pick(png("preset-dawn-ref-1"))
        compose.waitUntil(10_000) { draft.coverUri != refs[0] }
        // The re-picked cover is a file: URI that is none of the references.
        assertTrue(draft.coverUri!!.startsWith("file:") && draft.coverUri !in refs)
        // Index 5 is the second reference's set-cover control.
        material(3 * 1 + 2)
        compose.waitUntil(10_000) { draft.coverUri == refs[1] }
        // Index 1 removes the first reference; the cover stays on the second.
        material(1)
        compose.waitUntil(10_000) { draft.referenceUris == refs.drop(1) }
        assertEquals(refs[1], draft.coverUri)
        compose.waitUntil(10_000) { !has(hasContentDescription("3")) }

        // Details: texts, two scenes, and a second target device next to this phone.
        tap("下一步")
        type("名称", "晨雾")
        type("简介", "清晨的薄雾")
        type("描述", "低反差、偏冷的色调")
        type("拍摄建议", "日出前后拍摄")
        tap("夜景")
        tap("风光")
        // The target list starts with this phone; it is awaited before a second device is added.
        compose.waitUntil(10_000) { draft.targetDevices.isNotEmpty() }
        tap("Xiaomi 14 Ultra")
        see("晨雾")
        compose.waitUntil(10_000) { draft.targetDevices.size == 2 }
        with(draft) {
            assertEquals(listOf("晨雾", "清晨的薄雾", "低反差、偏冷的色调", "日出前后拍摄"), listOf(name, summary, description, shootingAdvice))
            assertEquals(listOf("夜景", "风光"), scenes)
            assertEquals(listOf("Xiaomi 14", "Xiaomi 14 Ultra"), targetDevices.map { it.displayName })
            assertEquals("400" to "655590", parsed.rawParameters[XiaomiPresetCatalog.KEY_ISO] to parsed.rawParameters[XiaomiPresetCatalog.KEY_FILTER])
        }
    }

    @Test
    fun saveListOpenAndDeleteDrafts() { // J12
        start()
        signIn()
        tap("发布")
        // Leaving with unsaved edits asks first: cancel stays, then save and leave.
        tap("在线创作")
        // Each session edits ISO to a distinct value, so the drafts kept can be told apart.
        setIso("800")
        tap("退出")
        tap("取消")
        see(iso("800"))
        tap("退出")
        tap("保存草稿并退出")
        // Saved with the button, then left without a question.
        tap("在线创作")
        setIso("1600")
        tap("保存草稿")
        // The toast confirms the save.
        compose.waitUntil(10_000) { ShadowToast.showedToast("已保存到草稿") }
        tap("退出")
        // Left without saving: not listed.
        tap("在线创作")
        setIso("3200")
        tap("退出")
        tap("不保存，直接退出")
        see("在线创作")

        tap("我的")
        tap("草稿")
        // Two drafts remain, 800 and 1600; the 3200 edits were discarded.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("删除草稿")).fetchSemanticsNodes().size == 2 }
        assertEquals(setOf("800", "1600"), vm.localDrafts.value.map { it.parsed.rawParameters[XiaomiPresetCatalog.KEY_ISO] }.toSet())
        // The first draft's ISO, expected once its row reopens the editor.
        val first = vm.localDrafts.value[0].parsed.rawParameters.getValue(XiaomiPresetCatalog.KEY_ISO)
        tap("本地草稿 · 未选择场景")
        see(iso(first))
        tap("退出")

        tap("我的")
        tap("草稿")
        tap(hasContentDescription("删除草稿"))
        // The draft delete dialog's confirm button.
        tap("Delete")
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("删除草稿")).fetchSemanticsNodes().size == 1 }
        assertEquals(1, vm.localDrafts.value.size)
    }

    @Test
    fun publishNeedsLoginNameAndSceneThenShowsInMyCreations() { // J13
        start()
        tap("发布")
        tap("在线创作")
        tap("下一步")
        material(0)
        pick(png("preset-mono-cover"), png("preset-mono-ref-1"))
        compose.waitUntil(10_000) { draft.referenceUris.size == 2 && draft.coverUri != null }
        tap("下一步")
        // Publishing while signed out is refused with a sign-in prompt.
        tap("提交发布")
        see("请先登录再分享")

        signIn()
        tap("发布")
        // Steps forward only while 提交发布 is not yet on screen, at most twice, wherever the editor
        // resumes after sign-in.
        repeat(2) { if (!has(hasText("提交发布"))) tap("下一步") }
        type("名称", "晨雾蓝调")
        tap("提交发布")
        // A name without a scene is still refused.
        see("请填写名称和场景")
        tap("夜景")
        tap("街拍")
        tap("提交发布")
        see("已提交第 1 版")
        see("在线创作")

        val token = server { login(obj("username" to "lightchaser", "password" to "Passw0rd!")).text("accessToken") }
        // The user's first listed creation is taken as the one just published.
        val created = server { creations(token, emptyMap()) }.objects("list").first()
        assertEquals("晨雾蓝调", created.text("name"))
        val detail = server { presetDetail(token, created.text("presetUid")) }
        assertEquals(listOf("夜景", "街拍"), detail.strings("scenes"))
        // The cover and the two references are all uploaded, in that order.
        assertEquals(listOf("COVER", "REFERENCE", "REFERENCE"), detail.objects("assets").map { it.text("role") })

        tap("我的")
        tap("我的创作")
        see("晨雾蓝调")
    }

    @Test
    fun registerLogOutLogInRestoreAndExpire() { // J14
        start()
        tap("我的")
        tap("没有账号？去注册")
        type("用户名", "new_user_7")
        // An eight-character minimum: a six-character password shows the rule and keeps 注册
        // disabled.
        type("密码", "short1")
        see("密码需为 8–64 位")
        compose.onNode(hasText("注册") and hasClickAction()).assertIsNotEnabled()
        type("密码", "Passw0rd!")
        type("确认密码", "Passw0rd!")
        // Matching passwords are still not enough without accepting the agreement.
        see("请先同意用户协议与隐私政策")
        compose.onNode(hasText("注册") and hasClickAction()).assertIsNotEnabled()
        // The agreement checkbox is the only toggleable node, as onNode requires.
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNode(hasText("注册") and hasClickAction()).assertIsEnabled()
        tap("注册")
        see("我的创作")
        see("new_user_7")
        // Logs the new account in on the server to show it was created there.
        server { login(obj("username" to "new_user_7", "password" to "Passw0rd!")) }

        tap("设置")
        tap("退出登录")
        see("登录账号")
        type("用户名", "new_user_7")
        type("密码", "Wrong0000!")
        tap("登录")
        see("用户名或密码错误")
        type("密码", "Passw0rd!")
        tap("登录")
        see("我的创作")

        // The next start restores the session without a login.
        scenario.close()
        // Relaunching in the same process brings back the stored session without signing in.
        start()
        tap("我的")
        see("new_user_7")
        see("我的创作")

        // The server revokes the session: the next signed-in call signs out with a message.
        server { logout(vm.sessionStore.token()) }
        tap("我的创作")
        // The next signed-in request clears the user.
        compose.waitUntil(10_000) { vm.identityState.value.user == null }
        // Going back shows the expiry message and the login form.
        back()
        see("登录已失效，请重新登录")
        see("登录账号")
    }
}
