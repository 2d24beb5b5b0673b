/*
 * Builds files for the ready items, replaces the managed directory with them, records the
 * download, and publishes the outcome; a failed build or write publishes its own failure state and
 * stops.
 */
package com.bravovo.cloud

internal suspend fun MainViewModel.prepareSelectedPresetsTask(
    ready: FileDeliveryState.Ready,
    facts: AndroidDeviceFacts
) {
    val generatedFiles = runCatching {
        generateUseBatch(ready.items, facts, System.currentTimeMillis())
    }.getOrElse {
        ClientErrorReporter.report("preset:generate-zip", it)
        mutableFileDeliveryState.value = FileDeliveryState.Failed(
            ready.items,
            "生成 ZIP",
            it.message ?: "生成文件失败，请重试"
        )
        return
    }
    val results = runCatching {
        managedPresetStore.replace(generatedFiles)
    }.getOrElse {
        ClientErrorReporter.report("preset:write-directory", it)
        // A SecurityException becomes PermissionRequired and keeps the items; any other error
        // becomes Failed with this stage's label.
        mutableFileDeliveryState.value = when (it) {
            is SecurityException -> FileDeliveryState.PermissionRequired(ready.items)
            else -> FileDeliveryState.Failed(
                ready.items,
                "更新目录",
                it.message ?: "更新公开目录失败，请重试"
            )
        }
        return
    }
    // Without a session token, history is skipped and historyResult stays null.
    val historyResult = sessionStore.token()?.let {
        runCatching {
            ProfileApi.recordDownload(it, ready.items.map { item -> item.selected })
        }
    }
    // A history failure still counts as success and only adds a message; historyBatchUid is null
    // when history was skipped or failed.
    mutableFileDeliveryState.value = FileDeliveryState.Success(
        files = results,
        directory = managedPresetStore.directory,
        historyMessage = historyResult?.takeIf { it.isFailure }?.let { "文件已准备，但下载历史同步失败" },
        historyBatchUid = historyResult?.getOrNull()
    )
}
