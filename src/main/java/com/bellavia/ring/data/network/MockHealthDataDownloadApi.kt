/*
 * Answers both download queries locally with fixed CloudBaseResponse values and makes no network
 * call. A blank token gets code 7001; any other token gets code 0 with an empty "list" and
 * "hasMore" false, so a paging caller stops after one page. The since, limit and offset arguments
 * are ignored.
 */
package com.bellavia.ring.data.network

/**
 * 指标数据下载 API Mock 实现
 *
 * 【Mock 行为】
 * - token 为空: 返回 code=7001
 * - 返回空列表，hasMore=false
 */
class MockHealthDataDownloadApi : HealthDataDownloadApi {

    override suspend fun fetchMeasurementRecords(
        token: String,
        since: Long,
        limit: Int,
        offset: Int
    ): CloudBaseResponse {
        // isBlank treats empty and whitespace-only tokens alike, so " " also returns 7001.
        if (token.isBlank()) {
            return CloudBaseResponse(code = 7001, message = "未登录或 token 无效")
        }

        return CloudBaseResponse(
            code = 0,
            message = "OK",
            data = mapOf("list" to emptyList<Any>(), "hasMore" to false)
        )
    }

    override suspend fun fetchDailyHealthData(
        token: String,
        since: Long,
        limit: Int,
        offset: Int
    ): CloudBaseResponse {
        if (token.isBlank()) {
            return CloudBaseResponse(code = 7001, message = "未登录或 token 无效")
        }

        return CloudBaseResponse(
            code = 0,
            message = "OK",
            data = mapOf("list" to emptyList<Any>(), "hasMore" to false)
        )
    }
}
