/*
 * Copies a picked image into app storage, then either points the preview at the copy or reports
 * the error and rejects.
 */
package com.bravovo.cloud

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 选择相册图片后在 IO 线程复制到应用存储，并更新本地预览地址。 */
private suspend fun resolvePreviewPhoto(context: Context, uri: Uri, localPhotoUri: MutableState<String>, model: MainViewModel) {
    // runCatching turns any exception from the copy into a failure result, so none reaches the
    // caller.
    runCatching { withContext(Dispatchers.IO) { copyPickedImageToAppStorage(context, uri) } }
        .onSuccess { localPhotoUri.value = it.toString() }
        .onFailure {
            ClientErrorReporter.report("preset:pick-preview-photo", it)
            // Falls back to a fixed message when the exception carries none.
            model.reject(it.message ?: "读取相册图片失败")
        }
}
