package com.bellavia.ring

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.bellavia.ring.data.network.AppUpgradeChecker
import com.bellavia.ring.data.network.AppUpgradeInfo

/**
 * 检查新版本：有更新时交给升级对话框；每次检查结束都记录时间，供回到前台时的 8 小时节流使用。
 */
internal suspend fun checkAppUpgrade(
    context: Context,
    appUpgradeInfo: MutableState<AppUpgradeInfo?>,
    lastUpdateCheckTime: MutableLongState
) {
    val currentVersion = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "1.6.6"
    AppUpgradeChecker.checkForUpgrade(context.packageName, currentVersion)?.let { appUpgradeInfo.value = it }
    lastUpdateCheckTime.longValue = System.currentTimeMillis()
}
