package com.bellavia.ring.data.network

/**
 * 应用升级 API 真实实现
 *
 * 接口路径
 * - app: /api/common/appUpgradeInfo
 *
 * 通过 AppUpgradeApiClient 以表单方式提交。
 */
class RealAppUpgradeApi : AppUpgradeApi {

    /**
     * No login token is sent. The package name is posted as the form field app_package.
     */
    override suspend fun appUpgradeInfo(appPackage: String): CloudBaseResponse {
        return AppUpgradeApiClient.postForm(
            path = "/api/common/appUpgradeInfo",
            body = mapOf(
                "app_package" to appPackage
            )
        )
    }
}
