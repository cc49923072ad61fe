/*
 * Describes the JSON shape of one measurement record received from the server, which Gson maps to
 * fields through the SerializedName keys. Only id and timestamp are non-null; when any other key
 * is absent, that reading is null.
 */
package com.bellavia.ring.data.network

import com.google.gson.annotations.SerializedName

/**
 * Heart rate, HRV, stress index and temperature are whole numbers. The health score and the two
 * score maps hold doubles, and organDiagnoses maps each string key to a text value.
 */
data class MeasurementRecordDownloadDto(
    @SerializedName("id") val id: Long,
    @SerializedName("timestamp") val timestamp: Long,
    @SerializedName("heartRate") val heartRate: Int? = null,
    @SerializedName("hrv") val hrv: Int? = null,
    @SerializedName("stressIndex") val stressIndex: Int? = null,
    @SerializedName("temperature") val temperature: Int? = null,
    @SerializedName("healthScore") val healthScore: Double? = null,
    @SerializedName("healthLevel") val healthLevel: String? = null,
    @SerializedName("diagnosisType") val diagnosisType: String? = null,
    @SerializedName("organDiagnoses") val organDiagnoses: Map<String, String>? = null,
    @SerializedName("organScores") val organScores: Map<String, Double>? = null,
    @SerializedName("pulseFeatureScores") val pulseFeatureScores: Map<String, Double>? = null
)
