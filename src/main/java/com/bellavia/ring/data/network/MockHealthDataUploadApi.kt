/*
 * Accepts both upload batches locally without a network call. A blank token returns code 7001.
 * Otherwise it returns code 0, with "uploadedCount" equal to the list size and a "batchId" built
 * from the current epoch milliseconds. The records are neither inspected nor kept, so an empty
 * list reports uploadedCount 0.
 */
package com.bellavia.ring.data.network

/**
 * 指标数据上传 API Mock 实现
 *
 * 【Mock 行为】
 * - token 为空: 返回 code=7001
 * - 正常上传: 返回成功，记录上传数量
 */
class MockHealthDataUploadApi : HealthDataUploadApi {

    override suspend fun uploadMeasurementRecords(
        token: String,
        records: List<MeasurementRecordUploadDto>
    ): CloudBaseResponse {
        if (token.isBlank()) {
            return CloudBaseResponse(code = 7001, message = "未登录或 token 无效")
        }

        // Mock 实现：模拟成功上传
        return CloudBaseResponse(
            code = 0,
            message = "OK",
            data = mapOf(
                "uploadedCount" to records.size,
                "batchId" to "mock_batch_${System.currentTimeMillis()}"
            )
        )
    }

    override suspend fun uploadDailyHealthData(
        token: String,
        records: List<DailyHealthDataUploadDto>
    ): CloudBaseResponse {
        if (token.isBlank()) {
            return CloudBaseResponse(code = 7001, message = "未登录或 token 无效")
        }

        // This uses the same blank-token check as the measurement upload, so both uploads fail the
        // same way before records.size is read.
        return CloudBaseResponse(
            code = 0,
            message = "OK",
            data = mapOf(
                "uploadedCount" to records.size,
                "batchId" to "mock_batch_${System.currentTimeMillis()}"
            )
        )
    }
}
