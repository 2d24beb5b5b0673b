/*
 * Drives the app end to end under Robolectric against the stub server that HostRule starts,
 * checking browsing journeys: the feed with its filters and offline cache, preset detail,
 * reactions, community lists, reports and deleting one's own preset. Each step finds Compose nodes
 * by semantic matchers and waits up to ten seconds for them. The test then compares the screen
 * with what the server's in-memory state holds, which is read under a lock on that state. HostRule
 * wraps the compose rule, so the server is up before MainActivity is launched and is torn down
 * only after it closes.
 */
package com.bravovo.cloud

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.bravovo.stub.HostRule
import com.bravovo.stub.StubServer
import com.bravovo.stub.long
import com.bravovo.stub.obj
import com.bravovo.stub.objOrNull
import com.bravovo.stub.objects
import com.bravovo.stub.screenTexts
import com.bravovo.stub.text
import java.io.File
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J1-J7: start, discovery feed, preset detail, reactions, community lists, report, delete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp") // tall enough that the whole feed and detail are laid out
class BrowseTest {
    /**
     * Owns the stub server and its fixtures; its server property can be replaced mid-test, as the
     * offline journey does after stopping it.
     */
    private val host = HostRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Only the chain is registered as a rule, which fixes the order: host is set up first and
     * finished last, around the activity's whole life.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * Every preset the stub server lists for this phone, used to confirm that the unfiltered feed
     * is back.
     */
    private val allNames = listOf("霓虹夜行", "暖阳人像", "清晨风光", "黑白街头", "城市蓝调")

    /**
     * Polls until at least one node matches; after 10,000 ms waitUntil throws and the test fails.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Each text gets its own ten-second budget, one after another.
     */
    private fun waitFor(vararg texts: String) = texts.forEach { waitFor(hasText(it)) }
    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    /**
     * Checks at once without waiting, so it is only meaningful after a waitFor has let the screen
     * settle.
     */
    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun tap(matcher: SemanticsMatcher) {
        // The same text often sits on non-clickable nodes too, so only clickable ones are waited
        // for; the first match is clicked by invoking its semantics click action.
        val clickable = matcher and hasClickAction()
        waitFor(clickable)
        compose.onAllNodes(clickable)[0].performSemanticsAction(SemanticsActions.OnClick)
    }
    private fun tap(text: String) = tap(hasText(text))
    /**
     * Sends a system back press through the activity's dispatcher on the UI thread.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * index counts editable fields in composition order; clearing first makes the typed text
     * replace whatever was there.
     */
    private fun type(text: String, index: Int = 0) =
        compose.onAllNodes(hasSetTextAction())[index].run { performTextClearance(); performTextInput(text) }

    /** Signs in through the 我的 tab's login form and waits for the signed-in page. */
    private fun signIn(username: String, nickname: String) {
        // A feed item is awaited first so the start screen has loaded before switching tabs.
        waitFor("城市蓝调")
        tap("我的")
        compose.onNodeWithText("用户名").performTextInput(username)
        compose.onNodeWithText("密码").performTextInput("Passw0rd!")
        tap("登录")
        waitFor(nickname)
    }

    private fun openPreset(name: String) {
        // Switches to the 发现 tab first, so this works from any tab.
        tap("发现")
        tap(name)
        waitFor("预设详情")
    }

    // What the server holds, read from its in-memory state.
    private val state get() = host.server.state
    /**
     * The lock keeps these reads from racing the server threads that answer the app. The phone's
     * deviceUid is added last, so it overrides any caller value for that key.
     */
    private fun serverFeed(query: Map<String, String> = emptyMap()) = synchronized(state) {
        state.listPresets(null, query + ("deviceUid" to XIAOMI_14))
    }
    /**
     * Logs in on the server directly to get a token for server-side queries; every fixture user
     * shares this password.
     */
    private fun serverToken(username: String) = synchronized(state) {
        state.login(obj("username" to username, "password" to "Passw0rd!")).text("accessToken")
    }

    @Test
    fun j1StartShowsTheServersFeedAndRecognisesTheDevice() {
        // Every name the server lists for this phone must appear in the app.
        waitFor(*serverFeed().objects("list").map { it.text("name") }.toTypedArray())
        waitFor("夜景", "街拍", "人像", "风光")
        signIn("tester_01", "测试用户")
        tap("设置")
        // Both texts must be on one merged node, which ties the device name to the 我的设备 row.
        waitFor(hasText("我的设备") and hasText("Xiaomi 14"))
        tap("我的设备")
        waitFor("小米相机", "23127PN0CC")
    }

    @Test
    fun j2FeedSearchesFiltersClearsAndKeepsTheCachedPageOffline() {
        waitFor(*allNames.toTypedArray())
        // Paging: the app shows every preset the server counts for this phone.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("加入本次使用")).fetchSemanticsNodes().size == 5 }
        assertEquals(5L, serverFeed().getValue("total").let { (it as JsonPrimitive).content.toLong() })

        tap("夜景")
        gone("暖阳人像")
        waitFor("霓虹夜行", "城市蓝调")
        assertFalse(shown(hasText("清晨风光")) || shown(hasText("黑白街头")))
        // Typing replaces the previous search text, and only the 搜索 icon runs the query.
        type("蓝调")
        tap(hasContentDescription("搜索"))
        gone("霓虹夜行")
        waitFor("城市蓝调")
        type("没有这个预设")
        tap(hasContentDescription("搜索"))
        waitFor("没有符合条件的预设")
        tap("清除筛选")
        waitFor(*allNames.toTypedArray())

        host.server.stop()
        tap("夜景") // loaded before: the cached page is shown
        gone("暖阳人像")
        waitFor("霓虹夜行", "城市蓝调")
        tap("人像") // never loaded: the failure with "重新加载"
        waitFor("重新加载")
        // A fresh server with the fixtures' TLS keystore, so the app can reach it again.
        host.server = StubServer.start(keystore = File(host.fixtures, "tls.p12"))
        tap("重新加载")
        waitFor("暖阳人像")
        // 城市蓝调 vanishing shows the reloaded list is the 人像 filter's result, not the cached 夜景
        // page.
        gone("城市蓝调")
    }

    @Test
    fun j3DetailShowsSummaryParametersReferencesAndCounts() {
        // A null token reads the detail as a signed-out visitor sees it.
        val detail = synchronized(state) { state.presetDetail(null, NEON) }
        openPreset("霓虹夜行")
        waitFor(detail.text("summary"), detail.text("description"), detail.text("shootingAdvice"), "参考图", "登录后可点赞、收藏")
        waitFor("点赞 ${detail.long("likeCount")}", "收藏 ${detail.long("favoriteCount")}")
        val parameters = detail.objOrNull("parameters")!!.mapValues { (it.value as JsonPrimitive).content }
        assertTrue(parameters.size >= 8)
        // Adjacent pairs of on-screen texts, so each parameter key must be rendered directly
        // before its value.
        val rows = compose.screenTexts().zipWithNext()
        parameters.forEach { assertTrue("${it.toPair()} in $rows", it.toPair() in rows) }
        // The reference images are fetched from the server (Robolectric's legacy graphics can't decode them).
        val references = detail.objects("assets").filter { it.text("role") == "REFERENCE" }.map { it.text("url") }
        assertEquals(2, references.size)
        compose.waitUntil(10_000) { references.all { PublishingImageCache.file(compose.activity.cacheDir, it).isFile } }
    }

    @Test
    fun j4ReactionsChangeCountsServerAndProfileTotals() {
        // lightchaser starts with one favorite and an existing like on 黑白街头.
        signIn("lightchaser", "追光者")
        waitFor(hasText("我的收藏") and hasText("1"))
        openPreset("黑白街头")
        // Tapping the liked button unlikes, so the count drops from 2 to 1.
        tap("已点赞 2")
        waitFor("点赞 1")
        tap("收藏 0")
        waitFor("已收藏 1")
        tap("已关注")
        waitFor("关注")
        // The server's per-user view of the preset must match the three toggles just made:
        // unliked, favorited, unfollowed.
        val server = synchronized(state) { state.state(serverToken("lightchaser"), MONO) }
        assertEquals(listOf(false, true, false), listOf("isLiked", "isFavorited", "isFollowingAuthor").map { (server.getValue(it) as JsonPrimitive).content.toBoolean() })

        back()
        openPreset("城市蓝调") // lightchaser's own preset: no follow
        waitFor("日落后的蓝调时刻，长曝光。", "点赞 0")
        assertFalse(shown(hasText("关注")) || shown(hasText("已关注")))
        back()
        tap("我的")
        // Profile totals follow the reactions: favorites go from 1 to 2.
        waitFor(hasText("我的收藏") and hasText("2"))
        waitFor(hasText("我的点赞") and hasText("1"))
    }

    @Test
    fun j5CommunityListsAuthorPageAndFollowFromThem() {
        signIn("lightchaser", "追光者")
        tap("我的收藏")
        waitFor("暖阳人像")
        assertFalse(shown(hasText("黑白街头")))
        back()
        tap("我的点赞")
        waitFor("暖阳人像", "黑白街头")
        back()
        // The followers list holds two users, one already followed back.
        tap("粉丝")
        waitFor(hasText("测试用户")); waitFor(hasText("胶片控"))
        tap("关注") // the one follower not followed back
        // Following the remaining follower leaves two 已关注 buttons.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("已关注")).fetchSemanticsNodes().size == 2 }
        back()
        tap("关注")
        waitFor("测试用户")
        tap("胶片控")
        waitFor("作品 2", "暖阳人像", "黑白街头", "Film look on a phone.")
        // Unfollows the author from the author's own page.
        tap(hasText("已关注"))
        waitFor(hasText("关注") and hasClickAction())
        back()
        waitFor("测试用户")
        // Back on the following list, the unfollowed author is gone.
        gone("胶片控")
        val following = synchronized(state) { state.myFollowing(serverToken("lightchaser"), emptyMap()) }
        assertEquals(listOf("测试用户"), following.objects("list").map { it.text("nickname") })
    }

    @Test
    fun j6ReportNeedsADescriptionAndReachesTheServer() {
        signIn("tester_01", "测试用户")
        openPreset("霓虹夜行")
        tap(hasContentDescription("更多"))
        tap("举报")
        waitFor("霓虹夜行 · 追光者")
        tap("图片侵权")
        // With a reason chosen, submitting stays disabled until the description has non-blank
        // text; spaces alone are not enough.
        compose.onNodeWithText("提交举报").assertIsNotEnabled()
        type("   ")
        compose.onNodeWithText("提交举报").assertIsNotEnabled()
        type("封面是我拍的照片")
        compose.onNodeWithText("提交举报").assertIsEnabled()
        tap("提交举报")
        waitFor("返回详情")
        // single() also asserts that exactly one report reached the server.
        val report = synchronized(state) { state.reports.single() }
        assertEquals(listOf(NEON, "COPYRIGHT", "封面是我拍的照片"), listOf("presetUid", "reason", "description").map(report::text))
    }

    @Test
    fun j7DeleteOwnPresetAfterConfirmLeavesFeedSelectionAndServer() {
        signIn("lightchaser", "追光者")
        openPreset("清晨风光")
        // Added to the selection first, so the deletion can be seen clearing it.
        tap("加入本次使用")
        waitFor("移出本次使用")
        tap(hasContentDescription("更多"))
        tap("删除")
        waitFor("删除预设")
        // The dialog's confirm button, told apart from the menu item of the same text by its
        // dialog ancestor.
        tap(hasText("删除") and hasAnyAncestor(isDialog()))
        waitFor("已选 0")
        gone("清晨风光")
        waitFor("城市蓝调")
        assertFalse(serverFeed().objects("list").any { it.text("name") == "清晨风光" })
    }

    /**
     * Fixture identifiers of the test phone and two presets on the stub server.
     */
    private companion object {
        const val XIAOMI_14 = "0191f000-0000-7000-8000-000000000d14"
        const val NEON = "0191f000-0000-7000-8000-00000000b001"
        const val MONO = "0191f000-0000-7000-8000-00000000b004"
    }
}
