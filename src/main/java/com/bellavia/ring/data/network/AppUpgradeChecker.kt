/*
 * Fetches upgrade data through RealAppUpgradeApi and reduces it to an AppUpgradeInfo only when the
 * server's appUpgrade object names a version newer than the installed one. The response data is
 * re-serialized with Gson so that org.json can read optional fields with defaults.
 */
package com.bellavia.ring.data.network

import com.google.gson.Gson
import org.json.JSONObject

/**
 * AppUpgradeChecker — 业务逻辑层
 *
 * - 将接口原始 CloudBaseResponse 转换为简洁的 [AppUpgradeInfo] 供 UI 使用
 * - 所有版本号比较都在此层完成
 */
object AppUpgradeChecker {
  private val gson = Gson()
  private val api: AppUpgradeApi = RealAppUpgradeApi()

  /**
   * Compares dot-separated versions numerically, segment by segment, treating missing or
   * non-numeric segments as 0; for example, "1.10" versus "1.9" gives 1, and "1.2" equals "1.2.0".
   */
  private fun compareVersion(remote: String, local: String): Int {
    val rParts = remote.split('.').map { it.toIntOrNull() ?: 0 }
    val lParts = local.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(rParts.size, lParts.size)) {
      val r = rParts.getOrElse(i) { 0 }
      val l = lParts.getOrElse(i) { 0 }
      if (r != l) return r.compareTo(l)
    }
    return 0
  }

  /**
   * 检查是否有新版本可供更新。
   *
   * @param appPackage 应用包名
   * @param currentVersion 当前已安装的版本名称（如 "1.2.3"）
   * @return 成功且有新版本时返回 [AppUpgradeInfo]；否则返回 null
   */
  suspend fun checkForUpgrade(
    appPackage: String,
    currentVersion: String,
  ): AppUpgradeInfo? {
    val response = api.appUpgradeInfo(appPackage)

    // 只解析 appUpgrade 子对象
    return if (response.isSuccess && response.data != null) {
      val json = gson.toJson(response.data)
      val obj = JSONObject(json)
      val au = obj.optJSONObject("appUpgrade") ?: return null

      val remote = au.optString("appVersion", "").trim()
      if (remote.isEmpty()) return null
      // Equal or older remote versions return null, as do a missing appUpgrade object and a blank
      // appVersion.
      if (compareVersion(remote, currentVersion) <= 0) return null

      // forceUpdate is true if any of the four flag forms says so, and blank update text gets a
      // fixed message.
      AppUpgradeInfo(
        appVersion = remote,
        downloadUrl = au.optString("downloadUrl", "").trim(),
        updateContent = au.optString("updateContent", "").ifBlank {
          "发现新版本，建议立即更新。"
        },
        forceUpdate = au.optInt("forceUpdate", 0) == 1 ||
          au.optBoolean("forceUpdate", false) ||
          au.optBoolean("force", false) ||
          au.optInt("upgradeType", 0) == 1,
        title = au.optString("title", "").ifBlank { "" },
      )
    } else {
      null
    }
  }
}
