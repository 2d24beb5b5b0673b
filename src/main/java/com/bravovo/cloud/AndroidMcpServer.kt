/*
 * Runs a local MCP server over streamable HTTP on the loopback address, exposing five tools: query
 * public presets, read one preset, check a preset against this phone, read the logged-in user's
 * error logs, and replace a local preset draft. AndroidMcpServer.start binds an AndroidMcpTools to
 * lambdas that hold the application context. It then embeds a CIO server whose MCP handler builds
 * a Server through createAndroidMcpServer. Each tool handler parses its arguments with the
 * JsonObject helpers below, which throw on wrong types, then calls into the tools and converts the
 * result with a toMcpJson extension. toolResult turns either the value or any thrown error into a
 * CallToolResult.
 */
package com.bravovo.cloud

import android.content.Context
import android.util.Log
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.modelcontextprotocol.kotlin.sdk.server.mcpStreamableHttp
import io.modelcontextprotocol.kotlin.sdk.types.McpJson
import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.ToolAnnotations
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object AndroidMcpServer {
    const val PORT = 18890

    /**
     * Becomes true only after the server starts; a failed start leaves it false, so a later start
     * call tries again.
     */
    @Volatile
    private var started = false

    /**
     * Synchronized so two concurrent callers cannot both pass the started check and both try to
     * bind PORT.
     */
    @Synchronized
    fun start(context: Context) {
        // Once a start has succeeded, further calls return without doing anything.
        if (started) return

        // The lambdas below keep this context for as long as the server runs, so the application
        // context is used rather than the caller's context.
        val applicationContext = context.applicationContext
        // Each lambda runs only when a tool is called. detail and errorLogs create a SessionStore
        // on every call, so they read the token current at that moment. detail passes the token
        // even when it is null, while errorLogs fails with a login-required message if there is
        // none.
        val tools = AndroidMcpTools(
            list = { filter -> PresetContentApi.list(filter).items },
            detail = { presetUid ->
                PresetContentApi.detail(presetUid, SessionStore(applicationContext).token())
            },
            deviceFacts = { AndroidDeviceDetector.read(applicationContext) },
            compatibility = { facts, formatKey, presetVersionUid ->
                DeviceCompatibilityApi.resolve(facts, formatKey, presetVersionUid)
            },
            saveLocalDraft = PresetDraftStore(applicationContext)::saveLocal,
            errorLogs = { limit ->
                val token = SessionStore(applicationContext).token()
                    ?: error("请先在 Android 应用中登录")
                ClientErrorApi.listMine(token, limit)
            },
        )

        // Catches start failures such as the port already being taken, so they are logged and
        // reported instead of escaping to the caller.
        runCatching {
            // wait = false makes start return at once, leaving the server running in the
            // background.
            embeddedServer(CIO, port = PORT, host = "127.0.0.1") {
                // Registers McpJson with content negotiation so MCP protocol messages are
                // serialized as JSON.
                install(ContentNegotiation) { json(McpJson) }
                // Every Server built here shares the single tools instance created above.
                mcpStreamableHttp {
                    createAndroidMcpServer(tools)
                }
            }.start(wait = false)
        }.onSuccess {
            started = true
        }.onFailure {
            // On failure, started stays false and the error is reported under the "mcp:start"
            // scene.
            Log.e("BravovoMcp", "Android MCP 启动失败", it)
            ClientErrorReporter.report("mcp:start", it)
        }
    }
}

/**
 * Declares the tools capability with listChanged = false because the tool set registered here
 * never changes. Every handler wraps its body in toolResult, so a bad argument or a failing call
 * comes back as an isError result instead of an exception.
 */
fun createAndroidMcpServer(tools: AndroidMcpTools): Server {
    val server = Server(
        Implementation(name = "bravovo-android", version = "1.0.0"),
        ServerOptions(
            capabilities = ServerCapabilities(
                tools = ServerCapabilities.Tools(listChanged = false)
            )
        )
    )

    server.addTool(
        name = "bravovo_android_list_presets",
        description = "通过当前 Android 应用查询公开预设",
        inputSchema = ToolSchema(
            properties = buildJsonObject {
                // All three filters are optional. optionalString turns a missing filter into "",
                // so listPresets gets empty strings, not nulls.
                stringProperty("query", "可选：名称、说明或作者搜索")
                stringProperty("scene", "可选：场景")
                stringProperty("tag", "可选：精确标签")
            }
        ),
        toolAnnotations = ToolAnnotations(readOnlyHint = true, destructiveHint = false, idempotentHint = true, openWorldHint = true)
    ) { request ->
        toolResult {
            // A request with no arguments arrives as null; orEmpty makes every filter read as
            // absent.
            val arguments = request.arguments.orEmpty()
            val items = tools.listPresets(
                query = arguments.optionalString("query"),
                scene = arguments.optionalString("scene"),
                tag = arguments.optionalString("tag")
            )
            buildJsonObject {
                put("items", JsonArray(items.map { it.toMcpJson() }))
                // total counts only the items returned in this response; for example, 3 items give
                // total 3.
                put("total", items.size)
            }
        }
    }

    server.addTool(
        name = "bravovo_android_get_preset",
        description = "通过当前 Android 应用读取公开预设详情",
        inputSchema = presetUidSchema(),
        toolAnnotations = ToolAnnotations(readOnlyHint = true, destructiveHint = false, idempotentHint = true, openWorldHint = true)
    ) { request ->
        toolResult {
            // requiredString trims the value and rejects blanks, so "  " fails before getPreset is
            // called.
            tools.getPreset(request.arguments.orEmpty().requiredString("presetUid")).toMcpJson()
        }
    }

    server.addTool(
        name = "bravovo_android_check_compatibility",
        description = "使用运行 MCP 的 Android 手机真实设备与相机事实校验预设兼容性",
        inputSchema = presetUidSchema(),
        toolAnnotations = ToolAnnotations(readOnlyHint = true, destructiveHint = false, idempotentHint = true, openWorldHint = true)
    ) { request ->
        toolResult {
            // Compatibility is judged from the device facts read at call time, through the
            // deviceFacts lambda.
            tools.checkCompatibility(request.arguments.orEmpty().requiredString("presetUid")).toMcpJson()
        }
    }

    server.addTool(
        name = "bravovo_android_query_error_logs",
        description = "查询当前 Android 登录用户最近上报的失败日志，包含机型、时间、场景和错误原因",
        inputSchema = ToolSchema(
            properties = buildJsonObject {
                put("limit", buildJsonObject {
                    put("type", "integer")
                    put("description", "返回条数，1 到 50，默认 20")
                    put("minimum", 1)
                    put("maximum", 50)
                })
            }
        ),
        toolAnnotations = ToolAnnotations(readOnlyHint = true, destructiveHint = false, idempotentHint = true, openWorldHint = true)
    ) { request ->
        toolResult {
            // If limit is omitted, 20 is used. A quoted "5" or a fractional 2.5 is rejected by
            // optionalInt.
            val logs = tools.queryErrorLogs(request.arguments.orEmpty().optionalInt("limit") ?: 20)
            buildJsonObject {
                put("items", JsonArray(logs.map { it.toMcpJson() }))
                put("total", logs.size)
            }
        }
    }

    // Only presetUid is required. optionalValue keeps omitted text fields as null, so the edit can
    // tell "not given" apart from an empty string. An omitted rawParameters becomes an empty map.
    server.addTool(
        name = "bravovo_android_edit_preset_draft",
        description = "编辑公开预设并替换当前 Android 本地草稿；不会提交、审核或发布",
        inputSchema = ToolSchema(
            properties = buildJsonObject {
                stringProperty("presetUid", "来源预设 UUID")
                stringProperty("name", "可选：名称")
                stringProperty("summary", "可选：摘要")
                stringProperty("description", "可选：说明")
                stringProperty("shootingAdvice", "可选：拍摄建议")
                stringProperty("scene", "可选：场景")
                put("rawParameters", buildJsonObject {
                    put("type", "object")
                    put("description", "可选：要覆盖或增加的原始参数字符串键值")
                    put("additionalProperties", buildJsonObject { put("type", "string") })
                })
            },
            required = listOf("presetUid")
        ),
        toolAnnotations = ToolAnnotations(readOnlyHint = false, destructiveHint = true, idempotentHint = false, openWorldHint = true)
    ) { request ->
        toolResult {
            val arguments = request.arguments.orEmpty()
            tools.editPresetDraft(
                AndroidPresetDraftEdit(
                    presetUid = arguments.requiredString("presetUid"),
                    name = arguments.optionalValue("name"),
                    summary = arguments.optionalValue("summary"),
                    description = arguments.optionalValue("description"),
                    shootingAdvice = arguments.optionalValue("shootingAdvice"),
                    scene = arguments.optionalValue("scene"),
                    rawParameters = arguments.optionalStringMap("rawParameters")
                )
            ).toMcpJson()
        }
    }

    return server
}

/**
 * Shared by the get and compatibility tools; both take only a required presetUid.
 */
private fun presetUidSchema(): ToolSchema = ToolSchema(
    properties = buildJsonObject { stringProperty("presetUid", "预设 UUID") },
    required = listOf("presetUid")
)

/**
 * Writes {"type":"string","description":...} under the given property name.
 */
private fun JsonObjectBuilder.stringProperty(name: String, description: String) {
    putJsonObject(name) {
        put("type", "string")
        put("description", description)
    }
}

/**
 * On success the same object is sent twice, as text in TextContent and as structuredContent. On
 * failure the exception message, or a fixed fallback when it has none, becomes the error text, and
 * the error is reported under "mcp:tool-call".
 */
private suspend fun toolResult(block: suspend () -> JsonObject): CallToolResult {
    return runCatching { block() }
        .fold(
            onSuccess = { value -> CallToolResult(content = listOf(TextContent(value.toString())), structuredContent = value) },
            onFailure = { throwable ->
                ClientErrorReporter.report("mcp:tool-call", throwable)
                CallToolResult(
                content = listOf(TextContent(throwable.message ?: "工具调用失败")),
                isError = true
                )
            }
        )
}

/**
 * A null argument object becomes an empty one, so each lookup simply returns null.
 */
internal fun JsonObject?.orEmpty(): JsonObject = this ?: JsonObject(emptyMap())

/**
 * For example, " abc " gives "abc", while an absent value gives "" and fails the require with
 * IllegalArgumentException. A non-string value fails earlier, in optionalValue.
 */
internal fun JsonObject.requiredString(name: String): String =
    optionalValue(name)?.trim().orEmpty().also { require(it.isNotEmpty()) { "$name 不能为空" } }

internal fun JsonObject.optionalString(name: String): String = optionalValue(name).orEmpty()

/**
 * A JSON number such as 7 yields 7. A string "7", an array or an object fails the require. JSON
 * null passes the require because it is a non-string primitive, but its content "null" does not
 * parse, so it also raises an error.
 */
internal fun JsonObject.optionalInt(name: String): Int? {
    val primitive = get(name) ?: return null
    require((primitive as? JsonPrimitive)?.isString == false) { "$name 必须是整数" }
    return primitive.content.toIntOrNull() ?: error("$name 必须是整数")
}

internal fun JsonObject.optionalValue(name: String): String? {
    val primitive = get(name) ?: return null
    // An explicit JSON null is not a string, so it is rejected rather than treated as absent.
    require((primitive as? JsonPrimitive)?.isString == true) { "$name 必须是字符串" }
    return primitive.content
}

/**
 * For example, {"iso":"100"} gives iso→"100", while {"iso":100} fails. An empty object gives an
 * empty map.
 */
internal fun JsonObject.optionalStringMap(name: String): Map<String, String> {
    val value = get(name) ?: return emptyMap()
    require(value is JsonObject) { "$name 必须是对象" }
    return value.mapValues { (_, item) ->
        require((item as? JsonPrimitive)?.isString == true) { "$name 的值必须是字符串" }
        item.content
    }
}

/**
 * Tags become a JSON array of strings, and the nested author and parameters values go through
 * their own toMcpJson.
 */
private fun PresetListItem.toMcpJson(): JsonObject = buildJsonObject {
    put("presetUid", presetUid)
    put("versionUid", versionUid)
    put("name", name)
    put("scene", scene)
    put("summary", summary)
    put("author", author.toMcpJson())
    put("tags", JsonArray(tags.map(::JsonPrimitive)))
    put("parameters", parameters.toMcpJson())
}

private fun PresetAuthor.toMcpJson(): JsonObject = buildJsonObject {
    put("userUid", userUid)
    put("nickname", nickname)
}

private fun PresetDetail.toMcpJson(): JsonObject = buildJsonObject {
    // Copies every field of the summary's JSON first; the detail fields that follow overwrite any
    // key the summary also set.
    summary.toMcpJson().forEach { (key, value) -> put(key, value) }
    put("description", description)
    put("shootingAdvice", shootingAdvice)
    put("versionNumber", versionNumber)
    put("formatKey", formatKey)
    put("ruleUid", ruleUid)
    put("rawParameters", rawParameters.toMcpJson())
    putJsonObject("rebuildManifest") {
        put("workspaceType", rebuildManifest.workspaceType)
        put("presetVersion", rebuildManifest.presetVersion)
        put("activePresent", rebuildManifest.activePresent)
        put("timePresent", rebuildManifest.timePresent)
    }
}

/**
 * Each status is written by its name. Optional ids and limits are left out when null instead of
 * being written as JSON null.
 */
private fun DeviceCompatibilityResult.toMcpJson(): JsonObject = buildJsonObject {
    putJsonObject("device") {
        put("status", device.status.name)
        device.deviceUid?.let { put("deviceUid", it) }
        put("displayName", device.displayName)
    }
    putJsonObject("camera") {
        put("status", camera.status.name)
        camera.cameraUid?.let { put("cameraUid", it) }
        put("displayName", camera.displayName)
    }
    putJsonObject("compatibility") {
        put("status", compatibility.status.name)
        compatibility.ruleUid?.let { put("ruleUid", it) }
        compatibility.ruleVersion?.let { put("ruleVersion", it) }
        compatibility.codecVersion?.let { put("codecVersion", it) }
        compatibility.maxZipBytes?.let { put("maxZipBytes", it) }
        compatibility.parameterProfile?.let { profile ->
            putJsonObject("parameterProfile") {
                put("profileVersion", profile.profileVersion)
                put("maxZipBytes", profile.maxZipBytes)
                put("activePresent", profile.activePresent)
                put("timePresent", profile.timePresent)
                // Both key lists are sorted so the output order is the same on every call.
                put("supportedRawParameterKeys", JsonArray(profile.supportedRawParameterKeys.sorted().map(::JsonPrimitive)))
                put("requiredRawParameterKeys", JsonArray(profile.requiredRawParameterKeys.sorted().map(::JsonPrimitive)))
            }
        }
        put("reason", compatibility.reason)
    }
}

private fun LocalPresetDraftSaved.toMcpJson(): JsonObject = buildJsonObject {
    put("status", status)
    put("sourcePresetUid", sourcePresetUid)
    put("sourceVersionUid", sourceVersionUid)
    put("draftSubmissionUid", draftSubmissionUid)
    // Always false, because this tool only saves a local draft.
    put("serverSubmitted", false)
}

private fun ClientErrorLog.toMcpJson(): JsonObject = buildJsonObject {
    put("eventUid", eventUid)
    put("occurredAt", occurredAt)
    put("scene", scene)
    put("errorCode", errorCode)
    put("reason", reason)
    put("model", model)
}

/**
 * Every value is written as a JSON string.
 */
private fun Map<String, String>.toMcpJson(): JsonObject = JsonObject(mapValues { JsonPrimitive(it.value) })
