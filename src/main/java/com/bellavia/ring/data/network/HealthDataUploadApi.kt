/*
 * Declares suspend calls that send a token and a list of record entries to the cloud, each
 * returning a CloudBaseResponse.
 */
package com.bellavia.ring.data.network

/**
 * Cloud health-data upload calls.
 */
interface HealthDataUploadApi {

    suspend fun uploadDailyHealthData(
        token: String,
        records: List<DailyHealthDataUploadDto>
    ): CloudBaseResponse

    suspend fun uploadMeasurementRecords(
        token: String,
        records: List<MeasurementRecordUploadDto>
    ): CloudBaseResponse
}
