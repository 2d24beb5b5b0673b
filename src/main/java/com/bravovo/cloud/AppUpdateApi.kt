/*
 * Checks the server for a newer build of the running app, then downloads, verifies and caches its
 * APK. check sends the installed version code to the API and returns a release only when
 * shouldOfferUpdate accepts it. download streams that release into filesDir/updates and keeps it
 * only if its size, SHA-256 and package identity all match. verify and validPackage serve both the
 * cached-file shortcut and the fresh download, so both paths apply the same rules.
 */
package com.bravovo.cloud

import android.content.Context
import android.content.pm.PackageManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppUpdateApi {

    /**
     * Returns null when the server reports no update or the release fails shouldOfferUpdate; a
     * missing required JSON field throws instead, while missing notes become an empty string.
     */
    suspend fun check(context: Context): AppRelease? {
        val code = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        val data = appApiCall("GET", "/app/v1/updates?versionCode=$code")
        if (!data.optBoolean("update")) return null
        val r = data.getJSONObject("release")
        val release = AppRelease(
            versionCode = r.getLong("versionCode"),
            versionName = r.getString("versionName"),
            notes = r.optString("notes"),
            url = r.getString("url"),
            sizeBytes = r.getLong("sizeBytes"),
            sha256 = r.getString("sha256"),
        )
        return release.takeIf { shouldOfferUpdate(code, it) }
    }

    suspend fun download(context: Context, release: AppRelease, onProgress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        // A relative release.url resolves against the API base; an absolute one replaces it.
        val url = URL(URL(BuildConfig.API_BASE_URL), release.url)
        val apiBase = URL(BuildConfig.API_BASE_URL)
        // Passing false for debug means only https is accepted here.
        if (!isAllowedUpdateUrl(url, apiBase, false)) throw IllegalArgumentException("更新地址无效")
        val dir = File(context.filesDir, "updates").apply { mkdirs() }
        val target = File(dir, "${release.versionCode}.apk")
        // A previously saved APK that still verifies is reused without any network request.
        if (target.isFile && verify(context, target, release)) return@withContext target
        val tmp = File(dir, "${release.versionCode}.part")
        // Discards a partial file left by an earlier failed attempt.
        tmp.delete()
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
            // Redirects are not followed, so a 3xx answer fails the 200 check below.
            instanceFollowRedirects = false
        }
        try {
            if (conn.responseCode != 200) throw IllegalStateException("下载失败")
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            var lastPercent = -1
            conn.inputStream.use { input ->
                tmp.outputStream().buffered().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Aborts as soon as the stream exceeds the declared size, instead of
                        // writing an unbounded file.
                        if (total > release.sizeBytes) throw IllegalStateException("文件大小不匹配")
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        // Assumes sizeBytes is positive, as shouldOfferUpdate requires; e.g. 250
                        // of 1000 bytes gives 25, and onProgress fires only when the whole percent
                        // changes, on the IO thread.
                        val percent = (total * 100 / release.sizeBytes).toInt()
                        if (percent != lastPercent) {
                            lastPercent = percent
                            onProgress(percent)
                        }
                    }
                }
            }
            // Lower-case hex of the 32-byte digest; the comparison ignores case, so an upper-case
            // server hash also matches.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            // A stream that ends early passes the loop, so the exact total is checked here.
            if (total != release.sizeBytes || !actual.equals(release.sha256, true)) {
                throw IllegalStateException("文件校验失败")
            }
            // Matching bytes are not enough; the APK must also carry this app's identity and a
            // known signer.
            if (!validPackage(context, tmp, release)) throw IllegalStateException("应用包信息不匹配")
            // Any target existing at this point failed verification, so it is replaced.
            if (target.exists()) target.delete()
            if (!tmp.renameTo(target)) throw IllegalStateException("无法保存更新包")
            target
        } finally {
            // After a successful rename the .part file is already gone, so this only removes
            // leftovers from a failure.
            tmp.delete()
            conn.disconnect()
        }
    }

    internal fun verify(context: Context, file: File, release: AppRelease): Boolean {
        // A cheap length check rejects a wrong file before hashing it.
        if (file.length() != release.sizeBytes) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        return actual.equals(release.sha256, true) && validPackage(context, file, release)
    }

    internal fun validPackage(context: Context, file: File, release: AppRelease): Boolean {
        val manager = context.packageManager
        val flags = PackageManager.GET_SIGNING_CERTIFICATES
        // Null means the file could not be parsed as a package.
        val archive = manager.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
        // The package name must equal the installed app's, and both version fields must equal the
        // release's.
        if (archive.packageName != context.packageName || archive.longVersionCode != release.versionCode ||
            archive.versionName != release.versionName
        ) return false
        // Accepts only if at least one archive signer is a certificate the installed app also
        // holds; a null signingInfo yields false.
        return archive.signingInfo?.apkContentsSigners?.any {
            manager.hasSigningCertificate(context.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
        } == true
    }
}
