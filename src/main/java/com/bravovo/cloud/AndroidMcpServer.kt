package com.bravovo.cloud

import android.content.Context
import android.util.Log
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.modelcontextprotocol.kotlin.sdk.server.mcpStreamableHttp
import io.modelcontextprotocol.kotlin.sdk.types.mcpJson

object AndroidMcpServer {
    const val PORT = 18890

    @Volatile
    private var started = false

    @Synchronized
    fun start(context: Context) {
        if (started) return

        val applicationContext = context.applicationContext
        val tools = AndroidMcpTools(
            listPresets = { filter -> PresetContentApi.list(filter).items },
            presetDetail = { idOrSlug ->
                PresetContentApi.detail(idOrSlug, SessionStore(applicationContext).token())
            },
            readDevice = { AndroidDeviceDetector.read(applicationContext) },
            resolveCompatibility = { facts, presetSupported, cameraFloorMet ->
                DeviceCompatibilityApi.resolve(facts, presetSupported, cameraFloorMet)
            },
            saveDraft = PresetDraftStore(applicationContext)::saveLocal,
            listMyReports = { limit ->
                val token = SessionStore(applicationContext).token()
                    ?: error("请先在 Android 应用中登录")
                ClientErrorApi.listMine(token, limit)
            },
        )

        runCatching {
            embeddedServer(CIO, port = PORT, host = "127.0.0.1") {
                install(ContentNegotiation) { json(mcpJson) }
                mcpStreamableHttp {
                    createAndroidMcpServer(tools)
                }
            }.start(wait = false)
        }.onSuccess {
            started = true
        }.onFailure {
            Log.e("BravovoMcp", "Android MCP 启动失败", it)
            ClientErrorReporter.report("mcp:start", it)
        }
    }
}
