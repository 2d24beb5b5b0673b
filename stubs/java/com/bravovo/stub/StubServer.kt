// Stand-in for the Bravovo app's server, written from the app's own client code
// (com.bravovo.cloud, summarised in /work/shared/api-contract.md). Not the real service.
// This file: the HTTP(S) server on 127.0.0.1, routing, the reply envelope, multipart parsing and file serving.
// Settings (system property, else environment variable): bravovo.stub.port / BRAVOVO_STUB_PORT (default 18443, 0 = any),
// bravovo.stub.keystore / BRAVOVO_STUB_KEYSTORE (PKCS12, password "changeit": serve HTTPS), bravovo.stub.releaseApk /
// BRAVOVO_STUB_RELEASE_APK (the APK offered as the release), bravovo.stub.seed / BRAVOVO_STUB_SEED (default stubs/seed.json).
package com.bravovo.stub

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonObject

private const val MAX_BODY_BYTES = 64L * 1024 * 1024

class StubServer private constructor(private val server: HttpServer, private val executor: ExecutorService, val baseUrl: String, val state: StubState) {

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** One request as the routes see it; args are the decoded `*` path segments. */
    class Call(val args: List<String>, val query: Map<String, String>, val headers: Headers, val body: ByteArray) {
        val token: String? = headers.getFirst("Authorization")?.trim()
            ?.let { Regex("^Bearer\\s+(\\S+)$", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1) }
        val json: JsonObject get() = parseObject(body)
    }

    private class Route(val method: String, pattern: String, val handle: (Call) -> JsonObject) {
        val parts = pattern.split('/')
        fun match(segments: List<String>): List<String>? =
            if (segments.size != parts.size || parts.indices.any { parts[it] != "*" && parts[it] != segments[it] }) null
            else parts.indices.filter { parts[it] == "*" }.map { segments[it] }
    }

    private val routes: List<Route> = with(state) {
        listOf(
            Route("POST", "auth/register") { register(it.json) },
            Route("POST", "auth/login") { login(it.json) },
            Route("DELETE", "auth/session") { logout(it.token) },
            Route("GET", "me") { me(it.token) },
            Route("PATCH", "me/profile") { updateProfile(it.token, it.json) },
            Route("GET", "profile") { profile(it.token) },
            Route("GET", "me/creations") { creations(it.token, it.query) },
            Route("POST", "me/preset-submissions") { submission(it) },
            Route("GET", "me/download-history") { downloadHistory(it.token, it.query) },
            Route("POST", "me/download-history") { recordDownload(it.token, it.json) },
            Route("POST", "me/import-feedback") { recordImportFeedback(it.token, it.json) },
            Route("POST", "me/feedback") { feedback(it.token, it.json) },
            Route("GET", "presets") { listPresets(it.token, it.query) },
            Route("GET", "presets/*") { presetDetail(it.token, it.args[0]) },
            Route("DELETE", "presets/*") { deletePreset(it.token, it.args[0]) },
            Route("GET", "community/presets/*/state") { state(it.token, it.args[0]) },
            Route("PUT", "community/presets/*/likes") { setLike(it.token, it.args[0], true) },
            Route("DELETE", "community/presets/*/likes") { setLike(it.token, it.args[0], false) },
            Route("PUT", "community/presets/*/favorites") { setFavorite(it.token, it.args[0], true) },
            Route("DELETE", "community/presets/*/favorites") { setFavorite(it.token, it.args[0], false) },
            Route("POST", "community/presets/*/reports") { report(it.token, it.args[0], it.json) },
            Route("PUT", "community/users/*/follow") { setFollow(it.token, it.args[0], true) },
            Route("DELETE", "community/users/*/follow") { setFollow(it.token, it.args[0], false) },
            Route("GET", "community/me/likes") { myLikes(it.token, it.query) },
            Route("GET", "community/me/favorites") { myFavorites(it.token, it.query) },
            Route("GET", "community/me/following") { myFollowing(it.token, it.query) },
            Route("GET", "community/me/followers") { myFollowers(it.token, it.query) },
            Route("GET", "community/users/*") { author(it.token, it.args[0], it.query) },
            Route("POST", "client-errors") { recordClientError(it.token, it.json) },
            Route("GET", "client-errors") { listClientErrors(it.token, it.query) },
            Route("GET", "devices") { devices() },
            Route("POST", "device-compatibility/resolve") { resolve(it.json) },
            Route("GET", "scenes") { scenes() },
            Route("GET", "legal-documents/*") { legal(it.args[0]) },
            Route("GET", "updates") { updates(it.query, baseUrl.replaceFirst("http://", "https://")) },
        )
    }

    private fun submission(call: Call): JsonObject {
        val contentType = call.headers.getFirst("Content-Type").orEmpty()
        state.requireSession(call.token)
        if (!contentType.startsWith("multipart/form-data", ignoreCase = true)) invalid("分享需使用 multipart/form-data 上传")
        val parts = parseMultipart(contentType, call.body)
        val metadata = parts.firstOrNull { it.name == "metadata" }?.let { String(it.bytes, Charsets.UTF_8) }
        fun uploads(name: String) = parts.filter { it.name == name }.map { StubState.Upload(it.filename, it.contentType, it.bytes) }
        return state.submit(call.token, metadata, uploads("cover"), uploads("references"))
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath
            if (path.startsWith("/files/")) return serveFile(exchange, decode(path.removePrefix("/files/")))
            val segments = path.removePrefix("/app/v1/").takeIf { path.startsWith("/app/v1/") }?.trim('/')?.split('/')?.map(::decode)
                ?: throw ApiError(404, "NOT_FOUND", "接口不存在：$path")
            val candidates = routes.mapNotNull { r -> r.match(segments)?.let { r to it } }
            // X-HTTP-Method-Override lets a client whose HTTP stack has no PATCH (the JDK's HttpURLConnection) send it as POST.
            val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override")?.uppercase()?.takeIf { exchange.requestMethod == "POST" } ?: exchange.requestMethod
            val (route, args) = candidates.firstOrNull { it.first.method == method }
                ?: if (candidates.isEmpty()) throw ApiError(404, "NOT_FOUND", "接口不存在：$path") else throw ApiError(405, "METHOD_NOT_ALLOWED", "不支持的请求方法")
            val call = Call(args, parseQuery(exchange.requestURI.rawQuery), exchange.requestHeaders, readBody(exchange.requestBody))
            val data = synchronized(state) { route.handle(call) }
            sendJson(exchange, 200, obj("code" to 0, "msg" to "ok", "data" to data))
        } catch (error: ApiError) {
            sendJson(exchange, error.http, obj("code" to error.http, "msg" to error.message, "data" to obj("errorCode" to error.errorCode)))
        } catch (error: Throwable) {
            System.err.println("stub server: ${exchange.requestMethod} ${exchange.requestURI}: $error")
            runCatching { sendJson(exchange, 500, obj("code" to 500, "msg" to "服务器内部错误", "data" to obj("errorCode" to "INTERNAL_ERROR"))) }
        } finally {
            exchange.close()
        }
    }

    private fun serveFile(exchange: HttpExchange, name: String) {
        val apk = if (name == "release.apk") state.releaseApk() else null
        val blob = apk?.let { StubState.Blob("application/vnd.android.package-archive", it.readBytes()) } ?: synchronized(state) { state.files[name] }
        if (exchange.requestMethod != "GET" && exchange.requestMethod != "HEAD") throw ApiError(405, "METHOD_NOT_ALLOWED", "不支持的请求方法")
        if (blob == null) throw ApiError(404, "NOT_FOUND", "文件不存在")
        exchange.responseHeaders.set("Content-Type", blob.contentType)
        exchange.responseHeaders.set("Cache-Control", "public, max-age=3600")
        if (exchange.requestMethod == "HEAD") {
            exchange.responseHeaders.set("Content-Length", blob.bytes.size.toString())
            exchange.sendResponseHeaders(200, -1)
        } else {
            exchange.sendResponseHeaders(200, blob.bytes.size.toLong())
            exchange.responseBody.use { it.write(blob.bytes) }
        }
    }

    private fun sendJson(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        fun setting(property: String, env: String): String? =
            System.getProperty(property)?.takeIf(String::isNotBlank) ?: System.getenv(env)?.takeIf(String::isNotBlank)

        /** Starts a server with a fresh state from [seed]; images are read from the `images` directory next to the seed. */
        fun start(
            port: Int = setting("bravovo.stub.port", "BRAVOVO_STUB_PORT")?.toInt() ?: 18443,
            keystore: File? = setting("bravovo.stub.keystore", "BRAVOVO_STUB_KEYSTORE")?.let(::File),
            releaseApk: File? = setting("bravovo.stub.releaseApk", "BRAVOVO_STUB_RELEASE_APK")?.let(::File),
            seed: File = File(setting("bravovo.stub.seed", "BRAVOVO_STUB_SEED") ?: "stubs/seed.json"),
        ): StubServer {
            require(seed.isFile) { "stub seed not found: ${seed.absolutePath}" }
            val address = InetSocketAddress("127.0.0.1", port)
            val server = if (keystore != null) {
                val password = "changeit".toCharArray()
                val store = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password) } }
                val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
                val ssl = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
                HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(ssl) }
            } else {
                HttpServer.create(address, 0)
            }
            val scheme = if (keystore != null) "https" else "http"
            val baseUrl = "$scheme://127.0.0.1:${server.address.port}"
            val state = StubState(baseUrl, File(seed.absoluteFile.parentFile, "images"), releaseApk).apply { loadSeed(seed) }
            val executor = Executors.newFixedThreadPool(8) { r -> Thread(r, "bravovo-stub").apply { isDaemon = true } }
            val stub = StubServer(server, executor, baseUrl, state)
            server.executor = executor
            server.createContext("/") { stub.handle(it) }
            server.start()
            return stub
        }
    }
}

fun main() {
    val stub = StubServer.start()
    println("Bravovo stub server: ${stub.baseUrl}")
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
    Thread.currentThread().join()
}

private fun decode(value: String): String = URLDecoder.decode(value, Charsets.UTF_8)

private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter(String::isNotEmpty).associate { pair ->
    val i = pair.indexOf('=')
    if (i < 0) decode(pair) to "" else decode(pair.substring(0, i)) to decode(pair.substring(i + 1))
}

private fun readBody(input: InputStream): ByteArray {
    val bytes = input.readNBytes((MAX_BODY_BYTES + 1).toInt())
    if (bytes.size > MAX_BODY_BYTES) throw ApiError(413, "PAYLOAD_TOO_LARGE", "上传内容过大")
    return bytes
}

class MultipartPart(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray)

/** multipart/form-data (RFC 7578): the boundary comes from the Content-Type; each part has Content-Disposition and an optional Content-Type. */
fun parseMultipart(contentType: String, body: ByteArray): List<MultipartPart> {
    val boundary = headerParams(contentType)["boundary"]?.takeIf { it.isNotEmpty() } ?: invalid("multipart 缺少 boundary")
    val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
    val crlfDelimiter = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
    var pos = indexOf(body, delimiter, 0).takeIf { it >= 0 } ?: invalid("multipart 内容无效")
    val parts = mutableListOf<MultipartPart>()
    while (true) {
        pos += delimiter.size
        if (body.size >= pos + 2 && body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte()) return parts
        while (pos < body.size && (body[pos] == ' '.code.toByte() || body[pos] == '\t'.code.toByte())) pos++
        if (body.size < pos + 2 || body[pos] != '\r'.code.toByte() || body[pos + 1] != '\n'.code.toByte()) invalid("multipart 内容无效")
        val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), pos).takeIf { it >= 0 } ?: invalid("multipart 分段头无效")
        val headers = String(body, pos + 2, maxOf(0, headerEnd - pos - 2), Charsets.UTF_8).split("\r\n").filter(String::isNotBlank).associate {
            it.substringBefore(':').trim().lowercase() to it.substringAfter(':', "").trim()
        }
        val end = indexOf(body, crlfDelimiter, headerEnd + 4).takeIf { it >= 0 } ?: invalid("multipart 内容不完整")
        val disposition = headerParams(headers["content-disposition"] ?: invalid("multipart 分段缺少 Content-Disposition"))
        parts += MultipartPart(disposition["name"] ?: invalid("multipart 分段缺少 name"), disposition["filename"], headers["content-type"], body.copyOfRange(headerEnd + 4, end))
        pos = end + 2
    }
}

/** Parameters of a header value like `form-data; name="a"; filename="b.png"` (quoted strings may hold `;` and `\"`). */
private fun headerParams(value: String): Map<String, String> {
    val params = HashMap<String, String>()
    var i = value.indexOf(';').takeIf { it >= 0 } ?: return params
    while (i < value.length) {
        i++
        val eq = value.indexOf('=', i).takeIf { it >= 0 } ?: break
        val key = value.substring(i, eq).trim().lowercase()
        i = eq + 1
        val text = StringBuilder()
        if (i < value.length && value[i] == '"') {
            i++
            while (i < value.length && value[i] != '"') {
                if (value[i] == '\\' && i + 1 < value.length) i++
                text.append(value[i++])
            }
            i = value.indexOf(';', i).let { if (it < 0) value.length else it }
        } else {
            val next = value.indexOf(';', i).let { if (it < 0) value.length else it }
            text.append(value.substring(i, next).trim())
            i = next
        }
        params.putIfAbsent(key, text.toString())
    }
    return params
}

private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
    outer@ for (i in from..haystack.size - needle.size) {
        for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}
