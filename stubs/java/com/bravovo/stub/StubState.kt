// Stand-in for the Bravovo app's server, written from the app's own client code
// (com.bravovo.cloud, summarised in /work/shared/api-contract.md). Not the real service.
// This file: the in-memory state, loaded from the seed file, and the behaviour of every endpoint.
// Each public method returns the `data` object of the reply or throws ApiError.
package com.bravovo.stub

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private const val GENERAL_DEVICE_UID = "00000000-0000-7000-8000-000000000001"
private const val FORMAT_KEY = "xiaomi-manual"
private const val ZERO_VERSION_UID = "00000000-0000-0000-0000-000000000000"

class StubState(val baseUrl: String, private val imagesDir: File, private val releaseApk: File?) {
    class Blob(val contentType: String, val bytes: ByteArray)
    class Upload(val filename: String?, val contentType: String?, val bytes: ByteArray)

    private class User(val uid: String, val username: String, var nickname: String, var bio: String, val status: String, val phoneMasked: String, val salt: ByteArray, val hash: String)
    private class Scene(val uid: String, val code: String, val name: String, val description: String, val sort: Int, val samples: List<Sample>)
    private class Sample(val uid: String, val file: String, val name: String)
    private class Device(val uid: String, val brand: String, val manufacturer: String, val marketingName: String, val model: String, val codename: String, val enabled: Boolean)
    private class Camera(val uid: String, val packageName: String, val displayName: String)
    private class Rule(val uid: String, val deviceUid: String, val cameraUid: String, val formatKey: String, val ruleVersion: String, val codecVersion: String, val minCameraVersionCode: Long, val maxZipBytes: Int, val profile: JsonObject)
    private class Version(
        val uid: String, val number: Int, val name: String, val summary: String, val description: String, val shootingAdvice: String,
        val sceneUids: List<String>, val scenes: List<String>, val raw: Map<String, String>, val manifest: JsonObject,
        val ruleUid: String, val cover: String, val references: List<String>, val createdAt: Instant,
    )
    private class Preset(val uid: String, val ownerUid: String, val tags: List<String>, var deviceUids: List<String>, val publishedAt: Instant) {
        val versions = mutableListOf<Version>()
        var deleted = false
        val current: Version get() = versions.maxBy { it.number }
    }
    private class Batch(val uid: String, val userUid: String, val requestUid: String, val completedAt: Instant, val items: List<Pair<String, String>>)
    private class ClientError(val seq: Long, val userUid: String, val eventUid: String, val occurredAt: String, val row: JsonObject)

    val files = HashMap<String, Blob>()
    private val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, String>()
    private val scenes = mutableListOf<Scene>()
    private val devices = mutableListOf<Device>()
    private val cameras = mutableListOf<Camera>()
    private val rules = mutableListOf<Rule>()
    private val presets = LinkedHashMap<String, Preset>()
    private val versionOwner = HashMap<String, Preset>()
    // (userUid, presetUid) or (followerUid, followeeUid) -> sequence number of the action, for newest-first lists.
    private val likes = LinkedHashMap<Pair<String, String>, Long>()
    private val favorites = LinkedHashMap<Pair<String, String>, Long>()
    private val follows = LinkedHashMap<Pair<String, String>, Long>()
    private val submissions = HashMap<Pair<String, String>, JsonObject>()
    private val batches = mutableListOf<Batch>()
    private val clientErrors = LinkedHashMap<String, ClientError>()
    val reports = mutableListOf<JsonObject>()
    val feedback = mutableListOf<JsonObject>()
    val importFeedback = LinkedHashMap<String, JsonObject>()
    private val legal = HashMap<String, JsonObject>()
    private var release: JsonObject? = null
    private var seq = 0L
    private val random = SecureRandom()

    private fun tick() = ++seq
    private fun newUid() = UUID.randomUUID().toString()
    fun fileUrl(name: String) = "$baseUrl/files/$name"

    // ---------------------------------------------------------------- seed

    fun loadSeed(seedFile: File) {
        val seed = Json.parseToJsonElement(seedFile.readText()) as JsonObject
        seed.objects("users").forEach { u ->
            val salt = ByteArray(16).also(random::nextBytes)
            val user = User(u.text("userUid"), u.text("username"), u.text("nickname"), u.text("bio"), u.text("status", "ACTIVE"), u.text("phoneMasked"), salt, hash(salt, u.text("password")))
            users[user.uid] = user
        }
        seed.objects("follows").forEach { follows[userOf(it.text("follower")).uid to userOf(it.text("followee")).uid] = tick() }
        seed.objects("scenes").forEachIndexed { index, s ->
            val samples = s.objects("sampleImages").map { Sample(it.text("imageUid"), loadImage(it.text("file")), it.text("name")) }
            scenes += Scene(s.text("sceneUid"), s.text("code"), s.text("name"), s.text("description"), s.long("sort")?.toInt() ?: index, samples)
        }
        seed.objects("devices").forEach {
            devices += Device(it.text("deviceUid"), it.text("brand"), it.text("manufacturer"), it.text("marketingName"), it.text("model"), it.text("codename"), it.bool("enabled") ?: true)
        }
        check(devices.any { it.uid == GENERAL_DEVICE_UID }) { "seed: the general device is missing" }
        seed.objects("cameras").forEach { cameras += Camera(it.text("cameraUid"), it.text("packageName"), it.text("displayName")) }
        seed.objects("rules").forEach {
            rules += Rule(it.text("ruleUid"), it.text("deviceUid"), it.text("cameraUid"), it.text("formatKey"), it.text("ruleVersion"), it.text("codecVersion"),
                it.long("minCameraVersionCode") ?: 0, it.long("maxZipBytes")?.toInt() ?: 0, it.objOrNull("parameterProfile") ?: obj())
        }
        val tags = seed.strings("tags").toSet()
        seed.objects("presets").forEach { p ->
            check(tags.containsAll(p.strings("tags"))) { "seed: preset ${p.text("presetUid")} uses an unknown tag" }
            val preset = Preset(p.text("presetUid"), userOf(p.text("ownerUid")).uid, p.strings("tags"), p.strings("deviceUids"), Instant.parse(p.text("publishedAt")))
            p.objects("versions").forEach { v ->
                val sceneUids = v.strings("sceneUids").onEach { uid -> check(scenes.any { it.uid == uid }) { "seed: unknown scene $uid" } }
                val raw = v.objOrNull("rawParameters").orEmpty().mapValues { (_, value) -> (value as JsonPrimitive).content }
                addVersion(preset, Version(v.text("versionUid"), v.long("versionNumber")!!.toInt(), v.text("name"), v.text("summary"), v.text("description"),
                    v.text("shootingAdvice"), sceneUids, sceneUids.map(::sceneName), raw, v.objOrNull("rebuildManifest") ?: obj(), v.text("ruleUid"),
                    loadImage(v.text("cover")), v.strings("references").map(::loadImage), Instant.parse(v.text("createdAt"))))
            }
            presets[preset.uid] = preset
            p.strings("likedBy").forEach { likes[userOf(it).uid to preset.uid] = tick() }
            p.strings("favoritedBy").forEach { favorites[userOf(it).uid to preset.uid] = tick() }
        }
        seed.objOrNull("legal")?.forEach { (type, doc) -> legal[type] = doc as JsonObject }
        release = seed.objOrNull("release")
    }

    private fun userOf(uid: String) = users[uid] ?: error("seed: unknown user $uid")
    private fun sceneName(uid: String) = scenes.first { it.uid == uid }.name
    private fun addVersion(preset: Preset, version: Version) {
        preset.versions += version
        versionOwner[version.uid] = preset
    }

    private fun loadImage(name: String): String {
        if (name !in files) {
            val file = File(imagesDir, name)
            check(file.isFile && file.parentFile.canonicalFile == imagesDir.canonicalFile) { "seed: image $name is missing in $imagesDir" }
            files[name] = Blob(sniffImageType(file.readBytes()) ?: error("seed: $name is not an image"), file.readBytes())
        }
        return name
    }

    // ---------------------------------------------------------------- users and sessions

    private fun hash(salt: ByteArray, password: String): String =
        MessageDigest.getInstance("SHA-256").apply { update(salt); update(password.toByteArray()) }.digest().joinToString("") { "%02x".format(it) }

    /** The caller of an endpoint that needs a session: a missing, unknown or revoked token is 401 SESSION_INVALID. */
    private fun caller(token: String?): User = token?.let(tokens::get)?.let(users::get) ?: sessionInvalid()

    /** The caller of an endpoint where the token is optional: a bad token counts as anonymous. */
    private fun viewer(token: String?): User? = token?.let(tokens::get)?.let(users::get)

    /** Checks the session only: for endpoints that must refuse a bad token before reading the body. */
    fun requireSession(token: String?) { caller(token) }

    private fun appUser(u: User) = obj("userUid" to u.uid, "username" to u.username, "nickname" to u.nickname, "bio" to u.bio, "status" to u.status, "phoneMasked" to u.phoneMasked)

    private fun session(u: User): JsonObject {
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        tokens[token] = u.uid
        return obj("accessToken" to token, "tokenType" to "Bearer", "user" to appUser(u))
    }

    private fun credentials(body: JsonObject): Pair<String, String> {
        val username = body.text("username").trim()
        val password = body.text("password")
        if (!Regex("[A-Za-z0-9_]{4,20}").matches(username)) invalid("用户名需为 4-20 位字母、数字或下划线")
        if (password.length !in 8..64 || password.toByteArray().size > 72) invalid("密码需为 8-64 位")
        return username to password
    }

    fun register(body: JsonObject): JsonObject {
        val (username, password) = credentials(body)
        if (users.values.any { it.username.equals(username, ignoreCase = true) }) throw ApiError(409, "USERNAME_TAKEN", "用户名已被注册，请换一个")
        val salt = ByteArray(16).also(random::nextBytes)
        val nickname = body.text("nickname").trim().ifBlank { username }
        val user = User(newUid(), username, nickname, "", "ACTIVE", "", salt, hash(salt, password))
        users[user.uid] = user
        return session(user)
    }

    fun login(body: JsonObject): JsonObject {
        val username = body.text("username").trim()
        val user = users.values.firstOrNull { it.username.equals(username, ignoreCase = true) }
        if (user == null || !MessageDigest.isEqual(hash(user.salt, body.text("password")).toByteArray(), user.hash.toByteArray())) {
            invalid("用户名或密码错误", "INVALID_CREDENTIALS")
        }
        if (user.status != "ACTIVE") forbidden("账号已停用")
        return session(user)
    }

    fun logout(token: String?): JsonObject {
        caller(token)
        tokens.remove(token)
        return obj("revoked" to true)
    }

    fun me(token: String?) = obj("user" to appUser(caller(token)))

    fun updateProfile(token: String?, body: JsonObject): JsonObject {
        val user = caller(token)
        val nickname = body.str("nickname")?.trim()
        val bio = body.str("bio")?.trim()
        if (nickname != null && nickname.codePointCount(0, nickname.length) !in 1..40) invalid("昵称需为 1-40 个字")
        if (bio != null && bio.codePointCount(0, bio.length) > 300) invalid("简介不能超过 300 个字")
        nickname?.let { user.nickname = it }
        bio?.let { user.bio = it }
        return appUser(user)
    }

    // ---------------------------------------------------------------- presets

    private fun live(presetUid: String): Preset = presets[presetUid]?.takeUnless { it.deleted } ?: notFound("预设不存在或已删除")
    private fun livePresets() = presets.values.filter { !it.deleted }
    private fun newestFirst(list: List<Preset>) = list.sortedWith(compareByDescending<Preset> { it.publishedAt }.thenBy { it.uid })

    private fun item(p: Preset): JsonObject {
        val v = p.current
        val author = users.getValue(p.ownerUid)
        return obj(
            "presetUid" to p.uid, "versionUid" to v.uid, "versionNumber" to v.number, "name" to v.name,
            "author" to obj("userUid" to author.uid, "nickname" to author.nickname),
            "scene" to v.scenes.firstOrNull().orEmpty(), "scenes" to v.scenes, "sceneUids" to v.sceneUids, "tags" to p.tags,
            "summary" to v.summary, "parameters" to displayParameters(v.raw), "cover" to obj("url" to fileUrl(v.cover)),
            "likeCount" to likes.keys.count { it.second == p.uid }, "favoriteCount" to favorites.keys.count { it.second == p.uid },
            "publishedAt" to p.publishedAt.toString(),
        )
    }

    private fun page(query: Map<String, String>, defaultSize: Int = 20): Pair<Int, Int> =
        (query["page"]?.trim()?.toIntOrNull() ?: 1).coerceAtLeast(1) to (query["pageSize"]?.trim()?.toIntOrNull() ?: defaultSize).coerceIn(1, 50)

    private fun <T> paged(all: List<T>, query: Map<String, String>, key: String = "list", map: (T) -> Any): JsonObject {
        val (page, size) = page(query)
        val from = ((page - 1).toLong() * size).coerceAtMost(all.size.toLong()).toInt()
        return obj(key to all.subList(from, minOf(all.size, from + size)).map(map), "total" to all.size, "page" to page, "pageSize" to size)
    }

    fun listPresets(token: String?, query: Map<String, String>): JsonObject {
        viewer(token)
        val q = query["q"]?.trim().orEmpty()
        val scene = query["scene"]?.trim().orEmpty()
        val tag = query["tag"]?.trim().orEmpty()
        val deviceUid = query["deviceUid"]?.trim().orEmpty().ifBlank { GENERAL_DEVICE_UID }
        val matches = livePresets().filter { p ->
            val v = p.current
            (q.isEmpty() || listOf(v.name, v.summary, v.description, users.getValue(p.ownerUid).nickname).any { it.contains(q, ignoreCase = true) }) &&
                (scene.isEmpty() || v.scenes.any { it.equals(scene, ignoreCase = true) } || v.sceneUids.any { uid ->
                    uid == scene || scenes.any { it.uid == uid && (it.code.equals(scene, true) || it.name.equals(scene, true)) }
                }) &&
                (tag.isEmpty() || tag in p.tags) &&
                (deviceUid in p.deviceUids || GENERAL_DEVICE_UID in p.deviceUids)
        }
        val sorted = when (query["sort"]?.trim()?.lowercase()) {
            "popular" -> matches.sortedWith(compareByDescending<Preset> { p -> likes.keys.count { it.second == p.uid } }.thenByDescending { it.publishedAt }.thenBy { it.uid })
            else -> newestFirst(matches)
        }
        return paged(sorted, query, map = ::item)
    }

    fun presetDetail(token: String?, presetUid: String): JsonObject {
        viewer(token)
        val p = live(presetUid)
        val v = p.current
        val assets = listOf(obj("role" to "COVER", "url" to fileUrl(v.cover))) + v.references.map { obj("role" to "REFERENCE", "url" to fileUrl(it)) }
        return JsonObject(item(p) + obj(
            "description" to v.description, "shootingAdvice" to v.shootingAdvice, "formatKey" to FORMAT_KEY, "ruleUid" to v.ruleUid,
            "rawParameters" to v.raw, "rebuildManifest" to v.manifest, "assets" to assets, "deviceUids" to p.deviceUids,
            "status" to "PUBLISHED", "validationStatus" to "PASSED", "updatedAt" to v.createdAt.toString(),
        ))
    }

    fun deletePreset(token: String?, presetUid: String): JsonObject {
        val user = caller(token)
        val p = live(presetUid)
        if (p.ownerUid != user.uid) forbidden("只能删除自己发布的预设")
        p.deleted = true
        return obj("presetUid" to p.uid, "deleted" to true)
    }

    fun creations(token: String?, query: Map<String, String>): JsonObject {
        val user = caller(token)
        return paged(newestFirst(livePresets().filter { it.ownerUid == user.uid }), query) { p ->
            val v = p.current
            obj("presetUid" to p.uid, "versionUid" to v.uid, "name" to v.name, "summary" to v.summary, "scene" to v.scenes.firstOrNull().orEmpty(),
                "scenes" to v.scenes, "sceneUids" to v.sceneUids, "status" to "PUBLISHED", "latestVersion" to v.number,
                "validationStatus" to "PASSED", "cover" to obj("url" to fileUrl(v.cover)), "updatedAt" to v.createdAt.toString())
        }
    }

    /** The multipart submission: a new preset, or a new version of the caller's preset when metadata.presetUid is set. */
    fun submit(token: String?, metadataText: String?, covers: List<Upload>, references: List<Upload>): JsonObject {
        val user = caller(token)
        val meta = metadataText?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() as? JsonObject } ?: invalid("缺少 metadata 或格式无效")
        val key = meta.text("idempotencyKey").trim()
        if (key.isNotEmpty()) submissions[user.uid to key]?.let { return it }
        val name = meta.text("name")
        if (name.isBlank()) invalid("请填写预设名称")
        if (name.trim().length > 60) invalid("预设名称不能超过 60 个字")
        val sceneUids = meta.strings("sceneUids").filter(String::isNotBlank).distinct()
        sceneUids.forEach { uid -> if (scenes.none { it.uid == uid }) invalid("未知的场景：$uid") }
        val labels = meta.strings("scenes").map(String::trim).filter(String::isNotBlank).ifEmpty { listOf(meta.text("scene").trim()).filter(String::isNotBlank) }
        if (sceneUids.isEmpty() && labels.isEmpty()) invalid("请选择场景")
        val resolvedUids = sceneUids.ifEmpty { labels.mapNotNull { l -> scenes.firstOrNull { it.name == l || it.code.equals(l, true) }?.uid }.distinct() }
        val sceneLabels = labels.ifEmpty { sceneUids.map(::sceneName) }
        if (covers.size != 1) invalid("请上传 1 张封面图")
        if (references.size !in 1..5) invalid("请上传 1-5 张参考图")
        val deviceUids = meta.strings("deviceUids").distinct().ifEmpty { listOf(GENERAL_DEVICE_UID) }
        deviceUids.forEach { uid -> if (devices.none { it.uid == uid }) invalid("未知的发布机型：$uid") }
        val raw = meta.objOrNull("rawParameters").orEmpty().mapNotNull { (k, v) ->
            val value = (v as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content ?: invalid("参数 $k 的值无效")
            if (k.isBlank() || value.isBlank()) return@mapNotNull null
            if (k.length > 200 || (k + value).any { it == '/' || it == '\\' || it.isISOControl() } || '_' in value) invalid("参数 $k 包含不允许的字符")
            k to value
        }.toMap()
        val m = meta.objOrNull("rebuildManifest") ?: obj()
        val manifest = obj("workspaceType" to (m.str("workspaceType") ?: "Manual"), "presetVersion" to (m.long("presetVersion") ?: 3),
            "activePresent" to (m.bool("activePresent") ?: true), "timePresent" to (m.bool("timePresent") ?: true))
        val existing = meta.str("presetUid")?.takeIf(String::isNotBlank)?.let { uid ->
            live(uid).also { if (it.ownerUid != user.uid) forbidden("只能更新自己发布的预设") }
        }
        val cover = storeUpload(covers.single())
        val refs = references.map(::storeUpload)
        val rule = deviceUids.firstNotNullOfOrNull { d -> rules.firstOrNull { it.deviceUid == d && it.formatKey == FORMAT_KEY } } ?: rules.firstOrNull { it.formatKey == FORMAT_KEY }
        val now = Instant.now()
        val preset = existing ?: Preset(newUid(), user.uid, emptyList(), deviceUids, now).also { presets[it.uid] = it }
        preset.deviceUids = deviceUids
        val version = Version(newUid(), (preset.versions.maxOfOrNull { it.number } ?: 0) + 1, name.trim(), meta.text("summary").trim(), meta.text("description").trim(),
            meta.text("shootingAdvice").trim(), resolvedUids, sceneLabels, raw, manifest, rule?.uid.orEmpty(), cover, refs, now)
        addVersion(preset, version)
        val result = obj("presetUid" to preset.uid, "versionUid" to version.uid, "versionNumber" to version.number,
            "status" to "PUBLISHED", "validationStatus" to "PASSED")
        if (key.isNotEmpty()) submissions[user.uid to key] = result
        return result
    }

    private fun storeUpload(upload: Upload): String {
        if (upload.bytes.isEmpty()) invalid("图片文件为空")
        val type = sniffImageType(upload.bytes) ?: invalid("不支持的图片格式：${upload.filename ?: "image"}")
        return newUid().also { files[it] = Blob(type, upload.bytes) }
    }

    // ---------------------------------------------------------------- community

    private fun presetState(user: User, p: Preset) = obj(
        "presetUid" to p.uid, "authorUid" to p.ownerUid, "isLiked" to ((user.uid to p.uid) in likes),
        "isFavorited" to ((user.uid to p.uid) in favorites), "isFollowingAuthor" to ((user.uid to p.ownerUid) in follows),
        "isOwnPreset" to (p.ownerUid == user.uid), "likeCount" to likes.keys.count { it.second == p.uid },
        "favoriteCount" to favorites.keys.count { it.second == p.uid },
    )

    fun state(token: String?, presetUid: String): JsonObject = presetState(caller(token), live(presetUid))

    fun setLike(token: String?, presetUid: String, on: Boolean) = toggle(likes, caller(token), live(presetUid), on)
    fun setFavorite(token: String?, presetUid: String, on: Boolean) = toggle(favorites, caller(token), live(presetUid), on)

    private fun toggle(set: MutableMap<Pair<String, String>, Long>, user: User, p: Preset, on: Boolean): JsonObject {
        if (on) set.putIfAbsent(user.uid to p.uid, tick()) else set.remove(user.uid to p.uid)
        return presetState(user, p)
    }

    fun setFollow(token: String?, userUid: String, on: Boolean): JsonObject {
        val me = caller(token)
        val other = users[userUid] ?: notFound("用户不存在")
        if (other.uid == me.uid) invalid("不能关注自己", "SELF_FOLLOW")
        if (on) follows.putIfAbsent(me.uid to other.uid, tick()) else follows.remove(me.uid to other.uid)
        return obj("userUid" to other.uid, "isFollowing" to on, "followerCount" to follows.keys.count { it.second == other.uid })
    }

    private fun communityUser(viewer: User, u: User) = obj(
        "userUid" to u.uid, "nickname" to u.nickname, "bio" to u.bio, "isFollowing" to ((viewer.uid to u.uid) in follows),
        "followerCount" to follows.keys.count { it.second == u.uid }, "followingCount" to follows.keys.count { it.first == u.uid },
    )

    private fun reacted(set: Map<Pair<String, String>, Long>, user: User): List<Preset> =
        set.entries.filter { it.key.first == user.uid }.sortedByDescending { it.value }.mapNotNull { presets[it.key.second]?.takeUnless(Preset::deleted) }

    fun myLikes(token: String?, query: Map<String, String>) = paged(reacted(likes, caller(token)), query, map = ::item)
    fun myFavorites(token: String?, query: Map<String, String>) = paged(reacted(favorites, caller(token)), query, map = ::item)

    fun myFollowing(token: String?, query: Map<String, String>): JsonObject {
        val me = caller(token)
        val list = follows.entries.filter { it.key.first == me.uid }.sortedByDescending { it.value }.map { users.getValue(it.key.second) }
        return paged(list, query) { communityUser(me, it) }
    }

    fun myFollowers(token: String?, query: Map<String, String>): JsonObject {
        val me = caller(token)
        val list = follows.entries.filter { it.key.second == me.uid }.sortedByDescending { it.value }.map { users.getValue(it.key.first) }
        return paged(list, query) { communityUser(me, it) }
    }

    fun author(token: String?, userUid: String, query: Map<String, String>): JsonObject {
        val me = caller(token)
        val author = users[userUid] ?: notFound("用户不存在")
        val works = paged(newestFirst(livePresets().filter { it.ownerUid == author.uid }), query, key = "works", map = ::item)
        return JsonObject(works + obj("user" to communityUser(me, author), "isSelf" to (me.uid == author.uid)))
    }

    fun report(token: String?, presetUid: String, body: JsonObject): JsonObject {
        val user = caller(token)
        val p = live(presetUid)
        val reason = body.text("reason")
        if (reason !in setOf("SEXUAL", "VIOLENCE", "ILLEGAL", "HARASSMENT", "FRAUD", "COPYRIGHT", "UNUSABLE", "OTHER")) invalid("请选择举报原因")
        val description = body.text("description").trim()
        if (description.codePointCount(0, description.length) !in 1..1000) invalid("举报说明需为 1-1000 个字")
        val report = obj("reportUid" to newUid(), "presetUid" to p.uid, "reporterUid" to user.uid, "reason" to reason,
            "description" to description, "status" to "PENDING", "createdAt" to Instant.now().toString())
        reports += report
        return report
    }

    // ---------------------------------------------------------------- profile

    fun profile(token: String?): JsonObject {
        val user = caller(token)
        return obj("user" to appUser(user), "favoriteCount" to reacted(favorites, user).size, "likeCount" to reacted(likes, user).size,
            "creationCount" to livePresets().count { it.ownerUid == user.uid }, "followingCount" to follows.keys.count { it.first == user.uid },
            "followerCount" to follows.keys.count { it.second == user.uid }, "downloadCount" to batches.count { it.userUid == user.uid })
    }

    fun feedback(token: String?, body: JsonObject): JsonObject {
        val user = caller(token)
        val category = body.text("category")
        if (category !in setOf("SUGGESTION", "BUG", "OTHER")) invalid("请选择反馈类型")
        val content = body.text("content").trim()
        if (content.codePointCount(0, content.length) < 5) invalid("反馈内容至少 5 个字")
        if (content.codePointCount(0, content.length) > 1000) invalid("反馈内容不能超过 1000 个字")
        val contact = body.text("contact").trim()
        if (contact.length > 100) invalid("联系方式不能超过 100 个字")
        val entry = obj("feedbackUid" to newUid(), "userUid" to user.uid, "category" to category, "content" to content, "contact" to contact,
            "deviceModel" to body.text("deviceModel").take(120), "createdAt" to Instant.now().toString())
        feedback += entry
        return obj("feedbackUid" to entry.str("feedbackUid"))
    }

    fun recordDownload(token: String?, body: JsonObject): JsonObject {
        val user = caller(token)
        val requestUid = body.text("requestUid").trim()
        batches.firstOrNull { it.userUid == user.uid && requestUid.isNotEmpty() && it.requestUid == requestUid }?.let {
            return obj("batchUid" to it.uid, "completedAt" to it.completedAt.toString())
        }
        val items = body.objects("items").map { it.text("presetUid") to it.text("versionUid") }
        if (items.isEmpty() || items.size != body.arr("items").size) invalid("下载记录缺少预设")
        if (items.size > 50) invalid("一次最多记录 50 个预设")
        items.forEach { (presetUid, versionUid) -> if (versionOwner[versionUid]?.uid != presetUid || presets[presetUid]?.deleted != false) invalid("预设版本不存在：$versionUid") }
        val batch = Batch(newUid(), user.uid, requestUid, Instant.now(), items.distinct())
        batches += batch
        return obj("batchUid" to batch.uid, "completedAt" to batch.completedAt.toString())
    }

    fun downloadHistory(token: String?, query: Map<String, String>): JsonObject {
        val user = caller(token)
        val mine = batches.filter { it.userUid == user.uid }.reversed()
        return paged(mine, query) { b ->
            obj("batchUid" to b.uid, "completedAt" to b.completedAt.toString(), "items" to b.items.map { (presetUid, versionUid) ->
                val p = presets.getValue(presetUid)
                val author = users.getValue(p.ownerUid)
                obj("presetUid" to presetUid, "versionUid" to versionUid, "name" to p.versions.first { it.uid == versionUid }.name,
                    "author" to obj("userUid" to author.uid, "nickname" to author.nickname), "available" to (!p.deleted && p.current.uid == versionUid))
            })
        }
    }

    fun recordImportFeedback(token: String?, body: JsonObject): JsonObject {
        val user = caller(token)
        val batchUid = body.text("batchUid")
        val batch = batches.firstOrNull { it.uid == batchUid } ?: notFound("下载记录不存在")
        if (batch.userUid != user.uid) forbidden("只能反馈自己的下载记录")
        val result = body.text("result")
        if (result !in setOf("IMPORTED", "PROBLEM")) invalid("导入结果无效")
        val experience = body.text("experience").trim()
        if (experience.length > 1000) invalid("体验描述不能超过 1000 个字")
        val device = body.objOrNull("device") ?: invalid("缺少设备信息")
        val camera = device.objOrNull("camera") ?: invalid("缺少相机信息")
        if (camera.text("packageName").isBlank()) invalid("缺少相机包名")
        importFeedback[batchUid] = obj("batchUid" to batchUid, "userUid" to user.uid, "result" to result, "experience" to experience,
            "device" to device, "receivedAt" to Instant.now().toString())
        return obj("batchUid" to batchUid, "result" to result)
    }

    // ---------------------------------------------------------------- client errors

    fun recordClientError(token: String?, body: JsonObject): JsonObject {
        val user = caller(token)
        val eventUid = body.text("eventUid").trim()
        if (eventUid.isEmpty() || eventUid.length > 64) invalid("eventUid 无效")
        clientErrors[eventUid]?.let { return obj("eventUid" to eventUid, "duplicate" to true) }
        val occurredAt = body.text("occurredAt").takeIf { runCatching { Instant.parse(it) }.isSuccess } ?: Instant.now().toString()
        fun f(name: String, max: Int) = body.text(name).take(max)
        val row = obj("eventUid" to eventUid, "occurredAt" to occurredAt, "scene" to f("scene", 120),
            "errorCode" to f("errorCode", 80).ifBlank { "UNEXPECTED_FAILURE" }, "reason" to f("reason", 1000), "manufacturer" to f("manufacturer", 80),
            "brand" to f("brand", 80), "model" to f("model", 120), "codename" to f("codename", 120), "osVersion" to f("osVersion", 200),
            "sdkInt" to (body.long("sdkInt") ?: 0), "cameraPackage" to f("cameraPackage", 160), "cameraVersion" to f("cameraVersion", 160),
            "appVersion" to f("appVersion", 80))
        clientErrors[eventUid] = ClientError(tick(), user.uid, eventUid, occurredAt, row)
        return obj("eventUid" to eventUid, "duplicate" to false)
    }

    fun listClientErrors(token: String?, query: Map<String, String>): JsonObject {
        val user = caller(token)
        val mine = clientErrors.values.filter { it.userUid == user.uid }
            .sortedWith(compareByDescending<ClientError> { Instant.parse(it.occurredAt) }.thenByDescending { it.seq })
        return paged(mine, query) { it.row }
    }

    // ---------------------------------------------------------------- catalogue, devices, compatibility

    fun scenes() = obj("items" to scenes.sortedBy { it.sort }.map { s ->
        obj("sceneUid" to s.uid, "code" to s.code, "name" to s.name, "description" to s.description, "sort" to s.sort,
            "sampleImages" to s.samples.mapIndexed { i, img -> obj("imageUid" to img.uid, "url" to fileUrl(img.file), "name" to img.name, "position" to i) })
    })

    fun devices() = obj("items" to devices.map {
        obj("deviceUid" to it.uid, "brand" to it.brand, "marketingName" to it.marketingName, "model" to it.model, "codename" to it.codename, "enabled" to it.enabled)
    })

    fun resolve(body: JsonObject): JsonObject {
        val model = body.text("model").trim()
        val codename = body.text("codename").trim()
        val makers = listOf(body.text("manufacturer"), body.text("brand")).map(String::trim).filter(String::isNotBlank)
        val device = devices.firstOrNull { d ->
            d.uid != GENERAL_DEVICE_UID && ((model.isNotEmpty() && d.model.equals(model, true)) ||
                (codename.isNotEmpty() && d.codename.equals(codename, true) && makers.any { it.equals(d.brand, true) || it.equals(d.manufacturer, true) }))
        }
        val deviceStatus = when { device == null -> "UNKNOWN"; !device.enabled -> "DISABLED"; else -> "RECOGNIZED" }
        val deviceName = device?.marketingName ?: listOf(body.text("brand").trim(), model).filter(String::isNotBlank).joinToString(" ").ifBlank { "未知设备" }
        val cameraFacts = body.objOrNull("camera")
        val packageName = cameraFacts?.text("packageName")?.trim().orEmpty()
        val camera = cameras.firstOrNull { it.packageName == packageName }
        val cameraStatus = when { cameraFacts == null || packageName.isEmpty() -> "NOT_INSTALLED"; camera == null -> "UNKNOWN"; else -> "RECOGNIZED" }
        val cameraName = camera?.displayName ?: packageName.ifBlank { "未检测到相机" }
        val versionCode = cameraFacts?.long("versionCode") ?: 0
        val formatKey = body.text("formatKey").trim()
        val versionUid = body.text("presetVersionUid").trim()
        val rule = rules.firstOrNull { it.deviceUid == device?.uid && it.cameraUid == camera?.uid && it.formatKey == formatKey }
        val version = versionUid.takeIf { it.isNotEmpty() && it != ZERO_VERSION_UID }?.let { uid -> versionOwner[uid]?.versions?.first { it.uid == uid } }
        fun verdict(status: String, reason: String) = obj("status" to status, "reason" to reason)
        val compatibility = when {
            formatKey.isEmpty() -> verdict("NOT_APPLICABLE", "未指定预设格式，仅识别设备")
            rules.none { it.formatKey == formatKey } -> verdict("INCOMPATIBLE", "不支持的预设格式：$formatKey")
            deviceStatus != "RECOGNIZED" -> verdict("UNVERIFIED", if (deviceStatus == "DISABLED") "该机型暂停支持" else "该机型尚未收录")
            cameraStatus != "RECOGNIZED" -> verdict("UNVERIFIED", if (cameraStatus == "NOT_INSTALLED") "未检测到系统相机" else "该相机尚未收录")
            rule == null -> verdict("UNVERIFIED", "该机型尚未验证此预设格式")
            versionUid.isNotEmpty() && versionUid != ZERO_VERSION_UID && version == null -> verdict("UNVERIFIED", "未找到该预设版本")
            versionCode < rule.minCameraVersionCode -> verdict("INCOMPATIBLE", "相机版本过低，请先更新小米相机")
            else -> obj("status" to "VERIFIED", "reason" to "", "ruleUid" to rule.uid, "ruleVersion" to rule.ruleVersion, "codecVersion" to rule.codecVersion,
                "constraints" to obj("maxZipBytes" to rule.maxZipBytes), "parameterProfile" to rule.profile)
        }
        return obj(
            "device" to obj("status" to deviceStatus, "deviceUid" to device?.uid, "displayName" to deviceName),
            "camera" to obj("status" to cameraStatus, "cameraUid" to camera?.uid, "displayName" to cameraName),
            "compatibility" to compatibility,
        )
    }

    // ---------------------------------------------------------------- legal, updates

    fun legal(type: String): JsonObject {
        val doc = legal[type] ?: notFound("文档不存在")
        return obj("type" to type, "title" to doc.text("title"), "format" to doc.text("format", "html"), "version" to doc.text("version"), "content" to doc.text("content"))
    }

    fun updates(query: Map<String, String>, httpsBase: String): JsonObject {
        val installed = query["versionCode"]?.trim()?.toLongOrNull() ?: invalid("versionCode 无效")
        val r = release ?: return obj("update" to false)
        val apk = releaseApk?.takeIf { it.isFile && it.length() > 0 } ?: return obj("update" to false)
        val versionCode = r.long("versionCode") ?: return obj("update" to false)
        if (installed >= versionCode) return obj("update" to false)
        val sha256 = apk.inputStream().use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(64 * 1024)
            while (true) { val n = input.read(buffer); if (n < 0) break; digest.update(buffer, 0, n) }
            digest.digest().joinToString("") { "%02x".format(it) }
        }
        return obj("update" to true, "release" to obj("versionCode" to versionCode, "versionName" to r.text("versionName"), "notes" to r.text("notes"),
            "url" to "$httpsBase/files/release.apk", "sizeBytes" to apk.length(), "sha256" to sha256))
    }

    fun releaseApk(): File? = releaseApk?.takeIf { it.isFile }
}

/** The image type from the file's first bytes, or null when it is not an image the app can decode. */
private fun sniffImageType(b: ByteArray): String? {
    fun at(offset: Int, vararg bytes: Int) = b.size >= offset + bytes.size && bytes.indices.all { b[offset + it] == bytes[it].toByte() }
    return when {
        at(0, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> "image/png"
        at(0, 0xFF, 0xD8, 0xFF) -> "image/jpeg"
        at(0, 0x47, 0x49, 0x46, 0x38) -> "image/gif"
        at(0, 0x52, 0x49, 0x46, 0x46) && at(8, 0x57, 0x45, 0x42, 0x50) -> "image/webp"
        at(4, 0x66, 0x74, 0x79, 0x70) && b.size >= 12 && String(b, 8, 4, Charsets.US_ASCII) in setOf("heic", "heix", "mif1", "msf1", "avif") ->
            if (String(b, 8, 4, Charsets.US_ASCII) == "avif") "image/avif" else "image/heic"
        else -> null
    }
}

/** Display strings for raw manual-v3 parameters, as the app's displayPresetParameters shows them. */
private fun displayParameters(raw: Map<String, String>): Map<String, String> = buildMap {
    raw["pref_qc_camera_iso_key"]?.let { put("ISO", if (it == "0" || it.equals("auto", true)) "AUTO" else it) }
    raw["pref_qc_camera_exposuretime_key"]?.let { value ->
        val seconds = value.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 }?.div(1_000_000_000)
        put("快门时间", when {
            seconds == null -> "AUTO"
            seconds < 1.0 -> "1/${(1 / seconds).roundToLong()}"
            else -> DecimalFormat("0.##", DecimalFormatSymbols(Locale.US)).format(seconds)
        })
    }
    raw["pref_camera_whitebalance_key_new"]?.trim()?.let { put("白平衡", if (it.isEmpty() || it == "0" || it == "1") "AUTO" else "${it}K") }
    raw["pref_qc_camera_pro_exposure_value_key"]?.let { put("EV", it) }
    raw["pref_focus_position_key"]?.let { put("对焦位置", if (it == "1000") "AF" else it) }
    raw["pref_camera_pro_aperture_key"]?.trim()?.let {
        put("光圈", if (it.isEmpty() || it in setOf("-1.0", "0", "0.0") || it.equals("AUTO", true)) "自动" else if (it.startsWith("F", true)) it else "F$it")
    }
    raw["pref_camera_zoom_retain_key"]?.let { put("变焦", it) }
    raw["pref_camera_manually_lens"]?.let { put("镜头", it) }
    raw["pref_camera_raw_key"]?.let { put("输出格式", it) }
    raw["pref_camera_cv_type_key"]?.let { put("徕卡画质", if (it.trim() == "1") "徕卡经典" else "徕卡生动") }
    raw["pref_camera_shader_coloreffect_key_167"]?.trim()?.takeIf { it.isNotBlank() && it != "66048" }?.let { put("滤镜", FILTER_NAMES[it] ?: "自定义滤镜 ($it)") }
    raw["pref_camera_autoexposure_key"]?.let { put("测光", when (it) { "1" -> "中央重点"; "2" -> "点测光"; else -> "平均测光" }) }
    listOf("pref_qc_camera_style_tone_key" to "对比度", "pref_qc_camera_style_color_temp_key" to "冷暖调", "pref_qc_camera_style_color_tone_key" to "青品调",
        "pref_qc_camera_style_vibrance_key" to "饱和度", "pref_qc_camera_style_texture_key" to "锐度").forEach { (key, label) ->
        raw[key]?.toIntOrNull()?.takeIf { it != 0 }?.let { put(label, if (it > 0) "+$it" else "$it") }
    }
}

private val FILTER_NAMES = mapOf(
    "66048" to "原图", "655590" to "正片", "655591" to "负片", "655411" to "鲜艳", "655412" to "自然", "655413" to "单色", "655414" to "单色HC",
    "655415" to "漂棕", "655416" to "单色蓝", "655417" to "繁花如梦", "655436" to "黑金", "655583" to "赤霞红", "655585" to "远山青", "655429" to "生动",
    "655447" to "季风", "655433" to "自然（标准）", "655443" to "反转", "655444" to "韩胶", "655445" to "贝松", "655446" to "写意", "655448" to "京都",
    "655449" to "旧巷", "655450" to "松弛",
)
