/*
 * Opens user-picked images and builds the payload for submitting a preset. queryName picks a
 * display name for a URI. openValidatedImageStream sends content URIs to the content resolver. It
 * sends file URIs through resolveValidatedLocalImageFile, which accepts only regular files under
 * the app's cache or files directory. presetSubmissionFields flattens a draft into a key map, and
 * presetSubmissionMetadata wraps that map as a JSONObject.
 */
package com.bravovo.cloud

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import org.json.JSONObject

/**
 * Query errors are swallowed and become null. Each candidate is cut to 160 characters. A blank
 * display name falls back to the URI's last path segment, and then to "image"; for example, a
 * blank name with path /x/photo.jpg gives "photo.jpg".
 */
internal fun Context.queryName(uri: Uri): String {
  val displayName = runCatching {
    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
      if (it.moveToFirst()) it.getString(0) else null
    }
  }.getOrNull()
  return displayName?.take(160)?.takeIf { it.isNotBlank() }
    ?: uri.lastPathSegment?.take(160)?.takeIf { it.isNotBlank() }
    ?: "image"
}

/**
 * 本地路径预览只允许应用自身可控目录里的普通文件。
 */
fun resolveValidatedLocalImageFile(
  scheme: String?,
  host: String?,
  path: String?,
  cacheDir: File,
  filesDir: File
): File {
  if (!scheme.equals("file", ignoreCase = true)) throw AppApiException("不支持的图片来源")
  if (!host.isNullOrEmpty()) throw AppApiException("无效的图片路径")
  // Canonicalising resolves ".." and symlinks before the prefix check, so cache/../shared_prefs/x
  // is judged by where it really points.
  val file = File(path?.takeIf { it.isNotBlank() } ?: throw AppApiException("无效的图片路径")).canonicalFile
  val canonical = file.canonicalPath
  // The trailing separator stops a sibling such as "cache2" from passing as inside "cache"; it
  // also rejects the directory itself.
  val cachePrefix = cacheDir.canonicalPath.trimEnd(File.separatorChar) + File.separator
  val filesPrefix = filesDir.canonicalPath.trimEnd(File.separatorChar) + File.separator
  if (!canonical.startsWith(cachePrefix) && !canonical.startsWith(filesPrefix)) {
    throw AppApiException("不允许读取应用私有目录之外的文件")
  }
  // This rejects paths that are missing or that point at subdirectories inside the allowed roots.
  if (!file.isFile) throw AppApiException("无法读取已选择的图片")
  return file
}

/**
 * The scheme is lowercased so "CONTENT" or "FILE" still match; a null scheme falls to the
 * rejecting branch.
 */
fun openValidatedImageStream(context: Context, uri: Uri): InputStream = when (uri.scheme?.lowercase()) {
  ContentResolver.SCHEME_CONTENT -> context.contentResolver.openInputStream(uri) ?: throw AppApiException("无法读取已选择的图片")
  "file" -> FileInputStream(
    resolveValidatedLocalImageFile(uri.scheme, uri.host, uri.path, context.cacheDir, context.filesDir)
  )
  else -> throw AppApiException("不支持的图片来源")
}

fun presetSubmissionMetadata(draft: PresetAuthoringDraft): JSONObject = JSONObject(presetSubmissionFields(draft))

fun presetSubmissionFields(draft: PresetAuthoringDraft): Map<String, Any?> = with(draft) {
  // scenes 为空时回退到 scene 字段；两者都可为空。
  val effectiveScenes = scenes.ifEmpty { listOfNotNull(scene.trim().takeIf { it.isNotBlank() }) }
  // With empty scenes and scene " Street ", effectiveScenes is ["Street"] and the primary scene is
  // "Street". If both are empty, the primary scene is "" and the "scenes" key is omitted.
  val primaryScene = effectiveScenes.firstOrNull() ?: scene.trim()
  buildMap<String, Any?> {
    put("idempotencyKey", submissionUid)
    put("deviceUids", targetDevices.map { it.deviceUid })
    if (presetUid != null) put("presetUid", presetUid)
    put("name", name)
    put("summary", summary)
    put("description", description)
    put("shootingAdvice", shootingAdvice)
    put("scene", primaryScene)
    if (sceneUids.isNotEmpty()) put("sceneUids", sceneUids)
    if (effectiveScenes.isNotEmpty()) put("scenes", effectiveScenes)
    // A null workspaceType is sent as "Manual".
    put("rawParameters", XiaomiPresetCatalog.normalizeUniversalLensParameters(parsed.rawParameters))
    put(
      "rebuildManifest", mapOf(
        "workspaceType" to (parsed.workspaceType ?: "Manual"),
        "presetVersion" to parsed.presetVersion,
        "activePresent" to parsed.activePresent,
        "timePresent" to parsed.timePresent
      )
    )
  }
}
