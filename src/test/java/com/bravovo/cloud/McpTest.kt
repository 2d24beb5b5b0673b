/*
 * A small MCP client and two Robolectric tests of the app's built-in MCP server. McpClient posts
 * JSON-RPC 2.0 requests over HTTP to the loopback port, carries the session id the server hands
 * out and unwraps replies sent as server-sent events. McpTest checks that the Application starts
 * the server with its tools. McpToolsTest calls the tools against the stub server with
 * MainActivity running. It checks results and error replies, the upload of failed calls once a
 * user signs in, and a draft made by a tool that then opens in the editor.
 */
package com.bravovo.cloud

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.bravovo.stub.HostRule
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Talks to the app's MCP server as an MCP client would: JSON-RPC over streamable HTTP. */
class McpClient(private val url: String = "http://127.0.0.1:${AndroidMcpServer.PORT}/mcp") {
    /**
     * Null until a reply carries Mcp-Session-Id; from then on it is sent with every request.
     */
    private var session: String? = null
    /**
     * Each request gets the next id; the notification in initialize carries none.
     */
    private var nextId = 1

    /**
     * The reply is either plain JSON or an event stream; the first data: line is used, else the
     * whole body. For example, "event: message" followed by "data: {...}" yields the object after
     * data:.
     */
    fun call(method: String, params: JSONObject = JSONObject()): JSONObject {
        val id = nextId++
        val reply = post(JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params))
        val json = reply.lines().firstOrNull { it.startsWith("data:") }?.removePrefix("data:") ?: reply
        return JSONObject(json.trim())
    }

    /**
     * After the handshake, the initialized notification is posted before any other call; its reply
     * is dropped.
     */
    fun initialize(): JSONObject = call(
        "initialize",
        JSONObject().put("protocolVersion", "2025-06-18").put("capabilities", JSONObject())
            .put("clientInfo", JSONObject().put("name", "test").put("version", "1")),
    ).also { post(JSONObject().put("jsonrpc", "2.0").put("method", "notifications/initialized")) }

    private fun post(body: JSONObject): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        // Both types are accepted, so the server may answer with JSON or an event stream.
        connection.setRequestProperty("Accept", "application/json, text/event-stream")
        session?.let { connection.setRequestProperty("Mcp-Session-Id", it) }
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // Read after the body is written; a reply without the header keeps the session already
        // held.
        session = connection.getHeaderField("Mcp-Session-Id") ?: session
        // Codes of 400 and up are read from the error stream, so their bodies still come back; a
        // missing stream gives an empty string.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return stream?.bufferedReader()?.readText().orEmpty().also { connection.disconnect() }
    }
}

@RunWith(RobolectricTestRunner::class)
class McpTest {
    @Test
    fun applicationStartsTheMcpServerWithFiveTools() {
        // Robolectric builds the manifest's Application, which starts the MCP server; no activity
        // or stub server is needed here.
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is BravovoApplication)
        val client = McpClient()
        assertEquals("bravovo-android", client.initialize().getJSONObject("result").getJSONObject("serverInfo").getString("name"))
        val tools = client.call("tools/list").getJSONObject("result").getJSONArray("tools")
        val names = (0 until tools.length()).map { tools.getJSONObject(it).getString("name") }
        // Exactly five tools, and every name shares the bravovo_android_ prefix.
        assertEquals(5, names.size)
        assertTrue(names.toString(), names.all { it.startsWith("bravovo_android_") })
    }
}

/**
 * J19 through an MCP client against the replacement server and phone. Its own class (so its own JVM): the MCP
 * server starts once per process, with the first Application it sees.
 */
@RunWith(RobolectricTestRunner::class)
class McpToolsTest {
    private val host = HostRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * One client, and so one MCP session, per test instance.
     */
    private val mcp = McpClient()

    /**
     * Tool failures come back inside result with isError set, not as JSON-RPC errors, so callers
     * inspect result.
     */
    private fun tool(name: String, vararg args: Pair<String, Any>): JSONObject = mcp.call(
        "tools/call", JSONObject().put("name", "bravovo_android_$name").put("arguments", JSONObject(args.toMap())),
    ).getJSONObject("result")
    /**
     * The first content item's text, which holds the tool's JSON payload on success and the
     * message on failure.
     */
    private fun JSONObject.text() = getJSONArray("content").getJSONObject(0).getString("text")
    /**
     * Parses the payload and collects one field from each element of its items array.
     */
    private fun JSONObject.items(field: String) = JSONObject(text()).getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString(field) } }
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) {
        waitFor(text)
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun mcpClientListsReadsChecksQueriesLogsAndEditsDrafts() {
        // The feed is awaited so the app has loaded before the tools are called.
        waitFor("城市蓝调")
        mcp.initialize()
        assertEquals(setOf("霓虹夜行", "清晨风光"), tool("list_presets", "tag" to "胶片感").items("name").toSet())
        // A query of one space adds nothing, so only the scene filter narrows the list.
        assertEquals(setOf("霓虹夜行", "城市蓝调"), tool("list_presets", "scene" to "NIGHT", "query" to " ").items("name").toSet())

        // Spaces around the uid are accepted.
        val detail = JSONObject(tool("get_preset", "presetUid" to " $BLUE ").text())
        assertEquals("城市蓝调", detail.getString("name"))
        assertEquals("xiaomi-manual", detail.getString("formatKey"))
        assertTrue(detail.getJSONObject("rawParameters").has("pref_qc_camera_iso_key"))
        // A malformed uid is a tool error with a readable message, and it is one of the two
        // failures logged below.
        val bad = tool("get_preset", "presetUid" to "not-a-uuid")
        assertEquals(true to "presetUid 格式不合法", bad.optBoolean("isError") to bad.text())

        val check = JSONObject(tool("check_compatibility", "presetUid" to BLUE).text())
        assertEquals("Xiaomi 14", check.getJSONObject("device").getString("displayName"))
        assertEquals("小米相机", check.getJSONObject("camera").getString("displayName"))
        assertEquals("VERIFIED", check.getJSONObject("compatibility").getString("status"))

        // Reading error logs needs a signed-in app, so this call fails and is logged too.
        val signedOut = tool("query_error_logs")
        assertEquals(true to "请先在 Android 应用中登录", signedOut.optBoolean("isError") to signedOut.text())

        // Signed in by taps: the two failures above were queued and are now sent, and the tool lists them.
        tap("我的")
        compose.onNodeWithText("用户名").performTextInput("lightchaser")
        compose.onNodeWithText("密码").performTextInput("Passw0rd!")
        tap("登录")
        waitFor("追光者")
        // Polls the tool until both queued failures have been uploaded.
        compose.waitUntil(10_000) { tool("query_error_logs", "limit" to 10).items("reason").size == 2 }
        val logs = tool("query_error_logs")
        assertEquals(setOf("presetUid 格式不合法", "请先在 Android 应用中登录"), logs.items("reason").toSet())
        assertEquals(listOf("mcp:tool-call", "mcp:tool-call"), logs.items("scene"))
        assertEquals(listOf("23127PN0CC", "23127PN0CC"), logs.items("model"))
        // limit caps the number of entries returned.
        assertEquals(1, tool("query_error_logs", "limit" to 1).items("reason").size)

        // Editing a server preset through a tool saves a local draft that is not submitted.
        val saved = JSONObject(
            tool("edit_preset_draft", "presetUid" to WARM, "name" to "暖阳人像 夜版", "rawParameters" to JSONObject().put("pref_qc_camera_iso_key", "800")).text(),
        )
        assertEquals("LOCAL_DRAFT" to false, saved.getString("status") to saved.getBoolean("serverSubmitted"))
        // A blank name is refused as a tool error.
        assertTrue(tool("edit_preset_draft", "presetUid" to WARM, "name" to " ").optBoolean("isError"))
        tap("草稿")
        waitFor("暖阳人像 夜版")
        tap("暖阳人像 夜版")
        waitFor("由 Android MCP 创建的本地草稿，尚未提交")
        // The same MainViewModel the activity uses; the cast fails unless the opened draft reached
        // the Ready state.
        val opened = (ViewModelProvider(compose.activity)[MainViewModel::class.java].importState.value as ImportState.Ready).draft
        assertEquals("800", opened.parsed.rawParameters["pref_qc_camera_iso_key"])
        assertEquals(WARM, opened.sourcePresetUid)
    }

    /**
     * Fixture identifiers of two presets on the stub server.
     */
    private companion object {
        const val BLUE = "0191f000-0000-7000-8000-00000000b005"
        const val WARM = "0191f000-0000-7000-8000-00000000b002"
    }
}
