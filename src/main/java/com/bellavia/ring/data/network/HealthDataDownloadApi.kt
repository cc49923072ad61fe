/*
 * Declares paged suspend calls that fetch cloud health records, each returning a
 * CloudBaseResponse.
 */
package com.bellavia.ring.data.network

/**
 * Cloud health-data download calls.
 */
interface HealthDataDownloadApi {

    /**
     * With the defaults, a call asks for the first page of 100 records, starting from a since
     * value of zero.
     */
    suspend fun fetchMeasurementRecords(
        token: String,
        since: Long = 0L,
        limit: Int = 100,
        offset: Int = 0
    ): CloudBaseResponse

    suspend fun fetchDailyHealthData(
        token: String,
        since: Long = 0L,
        limit: Int = 100,
        offset: Int = 0
    ): CloudBaseResponse
}
