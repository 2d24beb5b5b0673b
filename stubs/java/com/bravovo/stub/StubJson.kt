// Stand-in for the Bravovo app's server, written from the app's own client code
// (com.bravovo.cloud, summarised in /work/shared/api-contract.md). Not the real service.
// This file: small JSON helpers over kotlinx-serialization-json and the API error type.
package com.bravovo.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/** A failure sent as `{"code": http, "msg": message, "data": {"errorCode": errorCode}}`. */
class ApiError(val http: Int, val errorCode: String, override val message: String) : RuntimeException(message)

fun invalid(msg: String, errorCode: String = "VALIDATION_FAILED"): Nothing = throw ApiError(400, errorCode, msg)
fun notFound(msg: String): Nothing = throw ApiError(404, "NOT_FOUND", msg)
fun forbidden(msg: String): Nothing = throw ApiError(403, "FORBIDDEN", msg)
fun sessionInvalid(): Nothing = throw ApiError(401, "SESSION_INVALID", "登录已失效，请重新登录")

/** Builds a JSON value from Kotlin values; null entries are left out of objects (the client reads JSON null as "null"). */
fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.filter { it.value != null }.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(value.map(::json))
    else -> JsonPrimitive(value.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = json(mapOf(*pairs)) as JsonObject

// Readers: a value of the wrong type reads as absent.
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
fun JsonObject.text(key: String, default: String = ""): String = str(key) ?: default
fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
fun JsonObject.objOrNull(key: String): JsonObject? = this[key] as? JsonObject
fun JsonObject.arr(key: String): List<JsonElement> = (this[key] as? JsonArray).orEmpty()
fun JsonObject.objects(key: String): List<JsonObject> = arr(key).filterIsInstance<JsonObject>()
fun JsonObject.strings(key: String): List<String> =
    arr(key).mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }

/** The body of a request that must be a JSON object. */
fun parseObject(body: ByteArray): JsonObject {
    if (body.isEmpty()) invalid("请求内容为空")
    return runCatching { kotlinx.serialization.json.Json.parseToJsonElement(body.toString(Charsets.UTF_8)) }.getOrNull() as? JsonObject
        ?: invalid("请求内容不是有效的 JSON 对象")
}
