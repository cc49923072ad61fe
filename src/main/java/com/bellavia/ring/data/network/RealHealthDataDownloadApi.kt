/*
 * Fetches measurement records and daily health data page by page with authenticated GET calls
 * through BackendApiClient.get, passing the caller's token. Both methods build the same query map
 * from since, limit and offset, and differ only in the path. limit and offset are always sent,
 * whatever their values.
 */
package com.bellavia.ring.data.network

/**
 * 指标数据下载 API 真实实现
 *
 * 【接口路径】
 * - 测量记录: GET /api/health/measurement-records
 * - 每日健康数据: GET /api/health/daily-data
 *
 * since 大于 0 时才作为查询参数传递。
 */
class RealHealthDataDownloadApi : HealthDataDownloadApi {

    override suspend fun fetchMeasurementRecords(
        token: String,
        since: Long,
        limit: Int,
        offset: Int
    ): CloudBaseResponse {
        val params = mutableMapOf<String, Any>()
        // A since of 0 or less is left out. For example, since = 0 sends only limit and offset,
        // while since = 1 adds since=1.
        if (since > 0) params["since"] = since
        params["limit"] = limit
        params["offset"] = offset
        return BackendApiClient.get(
            path = "/api/health/measurement-records",
            params = params,
            token = token
        )
    }

    override suspend fun fetchDailyHealthData(
        token: String,
        since: Long,
        limit: Int,
        offset: Int
    ): CloudBaseResponse {
        val params = mutableMapOf<String, Any>()
        if (since > 0) params["since"] = since
        params["limit"] = limit
        params["offset"] = offset
        return BackendApiClient.get(
            path = "/api/health/daily-data",
            params = params,
            token = token
        )
    }
}
