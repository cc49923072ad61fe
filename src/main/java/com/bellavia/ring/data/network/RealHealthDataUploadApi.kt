/*
 * Uploads measurement records and daily health data by POSTing the whole list under the single key
 * "records" through BackendApiClient.post with the caller's token. No batching, empty-list check
 * or token check happens here, so an empty list is still sent as one request.
 */
package com.bellavia.ring.data.network

/**
 * 指标数据上传 API 真实实现
 *
 * 【接口路径】
 * - 测量记录: POST /api/health/measurement-records/upload
 * - 每日健康数据: POST /api/health/daily-data/upload
 */
class RealHealthDataUploadApi : HealthDataUploadApi {

    override suspend fun uploadMeasurementRecords(
        token: String,
        records: List<MeasurementRecordUploadDto>
    ): CloudBaseResponse {
        return BackendApiClient.post(
            path = "/api/health/measurement-records/upload",
            params = mapOf("records" to records),
            token = token
        )
    }

    override suspend fun uploadDailyHealthData(
        token: String,
        records: List<DailyHealthDataUploadDto>
    ): CloudBaseResponse {
        return BackendApiClient.post(
            path = "/api/health/daily-data/upload",
            params = mapOf("records" to records),
            token = token
        )
    }
}
