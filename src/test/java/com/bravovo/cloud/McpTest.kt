package com.bravovo.cloud

import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Talks to the app's MCP server as an MCP client would: JSON-RPC over streamable HTTP. */
class McpClient(private val url: String = "http://127.0.0.1:${AndroidMcpServer.PORT}/mcp") {
    private var session: String? = null
    private var nextId = 1

    fun call(method: String, params: JSONObject = JSONObject()): JSONObject {
        val id = nextId++
        val reply = post(JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params))
        val json = reply.lines().firstOrNull { it.startsWith("data:") }?.removePrefix("data:") ?: reply
        return JSONObject(json.trim())
    }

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
        connection.setRequestProperty("Accept", "application/json, text/event-stream")
        session?.let { connection.setRequestProperty("Mcp-Session-Id", it) }
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        session = connection.getHeaderField("Mcp-Session-Id") ?: session
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return stream?.bufferedReader()?.readText().orEmpty().also { connection.disconnect() }
    }
}

@RunWith(RobolectricTestRunner::class)
class McpTest {
    @Test
    fun applicationStartsTheMcpServerWithFiveTools() {
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is BravovoApplication)
        val client = McpClient()
        assertEquals("bravovo-android", client.initialize().getJSONObject("result").getJSONObject("serverInfo").getString("name"))
        val tools = client.call("tools/list").getJSONObject("result").getJSONArray("tools")
        val names = (0 until tools.length()).map { tools.getJSONObject(it).getString("name") }
        assertEquals(5, names.size)
        assertTrue(names.toString(), names.all { it.startsWith("bravovo_android_") })
    }
}
