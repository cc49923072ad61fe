package com.bellavia.ring.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 单次测量记录（含各脏器&脉象得分与诊断） */
@Entity(tableName = "measurement_records")
data class MeasurementRecordEntity(
    @PrimaryKey val id: Long,
    val timestamp: Long,
    val heartRate: Int,
    val hrv: Int,
    val stressIndex: Int,
    val temperature: Int = 0,
    val healthScore: Float,
    val healthLevel: String,
    val diagnosisType: String,
    val organDiagnoses: Map<String, String> = emptyMap(),
    val organScores: Map<String, Float> = emptyMap(),
    val pulseFeatureScores: Map<String, Float> = emptyMap(),  // 本次测量的脉象得分
    val uploadedAt: Long? = null
)
