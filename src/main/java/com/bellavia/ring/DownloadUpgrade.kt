/*
 * Downloads an upgrade APK while writing its percent progress into Compose state, then hands the
 * file to the installer. On success the file and version are stored, and the pending prompt is
 * cleared once the install starts, but only if the update is not forced. Any failure dismisses the
 * prompt and shows a toast.
 */
package com.bellavia.ring

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.bellavia.ring.data.network.AppUpgradeInfo
import com.bellavia.ring.data.network.AppUpgradeInstaller
import java.io.File

internal suspend fun downloadUpdate(
    context: Context,
    info: AppUpgradeInfo,
    canForceUpdate: Boolean,
    upgradeDownloading: MutableState<Boolean>,
    upgradeProgress: MutableState<Int>,
    downloadedApkFile: MutableState<File?>,
    downloadedApkVersion: MutableState<String?>,
    pendingAutoInstall: MutableState<Boolean>,
    appUpgradeInfo: MutableState<AppUpgradeInfo?>,
) {
    // Progress is reset to 0 so a retry does not start from the previous run's percentage.
    upgradeDownloading.value = true
    upgradeProgress.value = 0
    try {
        AppUpgradeInstaller.downloadApk(context, info.downloadUrl, info.appVersion) { percent ->
            upgradeProgress.value = percent
        }.onSuccess { apk ->
            downloadedApkFile.value = apk
            downloadedApkVersion.value = info.appVersion
            // launchInstall reports whether the installer started; if it did not,
            // handleInstallNotStarted takes over.
            val installStarted = AppUpgradeInstaller.launchInstall(context, apk)
            if (!installStarted) {
                handleInstallNotStarted(context, pendingAutoInstall, upgradeDownloading, appUpgradeInfo)
            } else if (!canForceUpdate) {
                pendingAutoInstall.value = false
                appUpgradeInfo.value = null
            }
        }.onFailure { error ->
            dismissUpgradeOnError(pendingAutoInstall, upgradeDownloading, appUpgradeInfo)
            Toast.makeText(context, error.message ?: "下载失败，请稍后重试", Toast.LENGTH_LONG).show()
        }
    } catch (error: Exception) {
        dismissUpgradeOnError(pendingAutoInstall, upgradeDownloading, appUpgradeInfo)
        Toast.makeText(context, error.message ?: "更新失败，请稍后重试", Toast.LENGTH_LONG).show()
    } finally {
        // The downloading flag is cleared on every path, including success, failure and a thrown
        // exception.
        upgradeDownloading.value = false
    }
}
