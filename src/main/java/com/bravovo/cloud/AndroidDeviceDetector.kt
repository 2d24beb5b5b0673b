/*
 * Gathers build strings, the SDK level and the version of one fixed camera package into a single
 * AndroidDeviceFacts snapshot; read needs only a Context and keeps no state.
 */
package com.bravovo.cloud

import android.content.Context
import android.os.Build

object AndroidDeviceDetector {
    const val CAMERA_PACKAGE = "com.android.camera"

    fun read(context: Context): AndroidDeviceFacts {
        // Any failure, such as the package not being installed, leaves camera null instead of
        // failing the whole read.
        val camera = runCatching {
            val info = context.packageManager.getPackageInfo(CAMERA_PACKAGE, 0)
            CameraFact(
                packageName = CAMERA_PACKAGE,
                versionName = info.versionName ?: "",
                versionCode = info.longVersionCode,
            )
        }.getOrNull()

        return AndroidDeviceFacts(
            manufacturer = Build.MANUFACTURER.orEmpty(),
            brand = Build.BRAND.orEmpty(),
            model = Build.MODEL.orEmpty(),
            codename = Build.DEVICE.orEmpty(),
            osVersion = Build.VERSION.INCREMENTAL.orEmpty(),
            sdkInt = Build.VERSION.SDK_INT,
            camera = camera,
        )
    }
}
