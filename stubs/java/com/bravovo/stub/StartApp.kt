// Stand-in for the phone's launcher: starts the replacement server, makes Robolectric's device the phone
// (Phone.kt), launches MainActivity, prints what the first screen shows, saves a screenshot where the
// machine can draw one, and keeps the app and its MCP server on 127.0.0.1:18890 running until stopped.
// HostRule is the same host part for the tests. Run with stubs/start.sh.
package com.bravovo.stub

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.bravovo.cloud.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Before each test: a fresh replacement server (https; offering the release APK if [offerUpdate]) and the phone set up. */
class HostRule(private val offerUpdate: Boolean = false) : ExternalResource() {
    val fixtures = File(System.getProperty("fixtures.dir", "target/fixtures"))
    val storage: File = File("target/phone-storage").apply { deleteRecursively(); mkdirs() }
    lateinit var server: StubServer

    override fun before() {
        server = StubServer.start(keystore = File(fixtures, "tls.p12"), releaseApk = File(fixtures, "release.apk").takeIf { offerUpdate })
        Phone.setUp(ApplicationProvider.getApplicationContext<Application>(), storage, File(fixtures, "sign.der"))
        // Each test has a new Application, but lifecycle keeps the first in a static factory that view models are made with.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Native graphics must first load on the main thread, before images decode on others: a Canvas, and under
        // NATIVE a decode from a file as the app's images take, whose first call loads the native JNI class references.
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).also { Canvas(it) }
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val png = File("target/warm-up.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(png))
        }
    }

    override fun after() = server.stop()
}

/** Every text the screen shows (the window, then its dialogs), in order. */
fun AndroidComposeTestRule<*, *>.screenTexts(): List<String> {
    fun walk(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText).let { listOfNotNull(it?.text) } +
            node.children.flatMap(::walk)
    return onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::walk)
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val host = HostRule(offerUpdate = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun start() {
        val main = shadowOf(Looper.getMainLooper())
        repeat(50) { main.idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
        println("Replacement server: ${host.server.baseUrl}; MCP server: http://127.0.0.1:18890/mcp")
        println("The first screen shows:\n" + compose.screenTexts().joinToString("\n") { "  $it" })
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/start-screen.png")
        }
        println("Running; stop with Ctrl-C.")
        while (true) { main.idleFor(Duration.ofMillis(200)); Thread.sleep(200) }
    }
}
