/*
 * Sends preset ZIPs that are shared or opened with the app to MainViewModel.importPreset, and
 * turns two requests from BravovoApp into activity work: the system folder picker, whose result
 * goes to authorizePresetDirectory, and the package installer for an update file, reached through
 * a FileProvider URI. The view model is scoped to this activity, so it survives recreation.
 * receive runs only for a fresh start or a new intent.
 */
package com.bravovo.cloud

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.FileProvider
import java.io.File

/**
 * Shows [BravovoApp] and hosts what needs an activity: a preset ZIP shared to the app, the
 * directory grant for prepared presets, and the installer for a downloaded update.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()
    private val directoryPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) {
        viewModel.authorizePresetDirectory(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null bundle means the activity is being recreated, for example after rotation; the
        // launching intent was already handled then, and handling it again would import the same
        // ZIP twice.
        if (savedInstanceState == null) receive(intent)
        setContent {
            BravovoApp(viewModel, onRequestDirectory = { directoryPicker.launch(null) }, onInstall = ::install)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receive(intent)
    }

    private fun receive(intent: Intent) {
        // Any other action, including a plain launcher start, returns without importing and
        // without showing an error.
        val uri = when (intent.action) {
            Intent.ACTION_SEND -> intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            Intent.ACTION_VIEW -> intent.data
            else -> return
        }
        if (uri != null) viewModel.importPreset(uri) else viewModel.reject("分享内容中没有可导入的预设 ZIP")
    }

    private fun install(file: File) {
        // The authority must match a FileProvider declared for this app, and the file must lie
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(this, "$packageName.updates", file)
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(intent)
        } catch (error: ActivityNotFoundException) {
            viewModel.appUpdateInstallFailed(error.javaClass.simpleName)
        }
    }
}
