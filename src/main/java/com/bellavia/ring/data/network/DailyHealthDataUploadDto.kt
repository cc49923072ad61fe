package com.bellavia.ring.data.network

import com.google.gson.annotations.SerializedName

/**
 * Wire-format entry of the daily-health-data upload records list.
 */
data class DailyHealthDataUploadDto(
    @SerializedName("id") val id: Long,
    @SerializedName("timestamp") val timestamp: Long,
    @SerializedName("date") val date: Long? = null,
    @SerializedName("deviceMacAddress") val deviceMacAddress: String? = null,
    @SerializedName("heartRate") val heartRate: Int? = null,
    @SerializedName("hrv") val hrv: Int? = null,
    @SerializedName("stressIndex") val stressIndex: Int? = null,
    @SerializedName("temperature") val temperature: Int? = null,
    @SerializedName("bloodOxygen") val bloodOxygen: Int? = null,
    @SerializedName("steps") val steps: Int? = null,
    @SerializedName("sleepType") val sleepType: Int? = null
)
