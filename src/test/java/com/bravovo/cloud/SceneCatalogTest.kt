/*
 * Drives MainActivity against a stub server to check that scene chips filter the discovery feed,
 * steer the online-creation preview, and come back from the cache on a later start while the
 * server is down. RuleChain makes HostRule wrap the compose rule, so what it prepares exists
 * before the activity launches. The tall screen qualifier keeps all three feed items laid out at
 * once.
 */
package com.bravovo.cloud

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.bravovo.stub.HostRule
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J20: the scene catalogue feeds the discovery chips and the live preview, and is cached for the next start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class SceneCatalogTest {
    private val host = HostRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * True when at least one node matches; fetching does not fail on zero nodes.
     */
    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(10_000) { shown(matcher) }
    /**
     * Waits until exactly the named titles among the three known ones are shown and the rest are
     * hidden.
     */
    private fun feedShows(vararg names: String) = compose.waitUntil(10_000) {
        listOf("霓虹夜行", "清晨风光", "城市蓝调").all { shown(hasText(it)) == (it in names) }
    }
    private fun tap(matcher: SemanticsMatcher) {
        waitFor(matcher and hasClickAction())
        compose.onAllNodes(matcher and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    }
    /**
     * Selectability tells a chip apart from plain text with the same label.
     */
    private fun chip(scene: String) = hasText(scene) and isSelectable()

    @Test
    fun scenesFilterTheFeedDriveTheLivePreviewAndAreCachedForTheNextStart() {
        feedShows("霓虹夜行", "清晨风光", "城市蓝调")
        // Only one scene filters at a time: after 夜景 is tapped, 清晨风光 disappears again.
        tap(chip("风光"))
        feedShows("清晨风光", "城市蓝调")
        tap(chip("夜景"))
        feedShows("霓虹夜行", "城市蓝调")

        // The live preview offers the scenes, starts on the first one's sample and switches with the chip.
        tap(hasText("发布"))
        tap(hasText("在线创作"))
        waitFor(chip("夜景") and isSelected())
        tap(chip("人像"))
        waitFor(chip("人像") and isSelected())
        // Neither the no-reference placeholder nor the old selection may remain after switching.
        assertFalse(shown(hasText("暂无预览参考图")) || shown(chip("夜景") and isSelected()))

        // Next start with the server down: the chips come from the cache.
        host.server.stop()
        // Destroying the first activity and launching a new one makes a fresh start; with the
        // server stopped, the four chips can only come from the cache.
        compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        ActivityScenario.launch(MainActivity::class.java).use {
            listOf("夜景", "街拍", "人像", "风光").forEach { waitFor(chip(it)) }
        }
    }
}
