/*
 * Builds and stores one analysis record from an organ inference result. HealthScoreCalculator
 * turns the organ probabilities into a 0–100 score and a level label. The vitals, score, label,
 * diagnosis text and the caller's per-organ maps are then copied into a MeasurementRecordEntity.
 * The record is inserted through measurementDao, and all of this runs on Dispatchers.IO.
 */
package com.bellavia.ring.data.repository

import android.util.Log
import com.bellavia.ring.data.local.MeasurementRecordEntity
import com.bellavia.ring.ml.HealthScoreCalculator
import com.bellavia.ring.ml.OrganDiagnosisWithVitals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 器官推理：保存单条 分析记录，不保存生理原始数据
 */
internal suspend fun HealthDataSyncRepository.saveOrganScanRecord(
    vitals: OrganDiagnosisWithVitals,
    timestamp: Long,
    primaryDiagnosis: String,
    organDiagnoses: Map<String, String>,
    organScores: Map<String, Float>
): Long = withContext(Dispatchers.IO) {
    val healthScore = HealthScoreCalculator.calculateHealthScore(vitals.organ)
    // The stored level is the enum's Chinese label, not its name; for example, a score of 85 maps
    // to GOOD and stores "良".
    val healthLevel = HealthScoreCalculator.getHealthLevel(healthScore).label

    // The timestamp is the record id. An empty primaryDiagnosis is stored as "ring_ai".
    val record = MeasurementRecordEntity(
        id = timestamp,
        timestamp = timestamp,
        heartRate = vitals.heartRate,
        hrv = vitals.hrv,
        stressIndex = vitals.stressIndex,
        temperature = vitals.temperature,
        healthScore = healthScore,
        healthLevel = healthLevel,
        diagnosisType = primaryDiagnosis.takeIf { it.isNotEmpty() } ?: "ring_ai",
        organDiagnoses = organDiagnoses,
        organScores = organScores
    )
    // Because the id comes from the timestamp, saving twice with the same timestamp reuses one id.
    measurementDao.insertRecord(record)
    Log.d("HealthDataSync", "saveOrganScanRecord: id=$timestamp scores=${organScores.keys}")
    // The result is the caller's timestamp, which is also the id, not a value returned by
    // insertRecord.
    timestamp
}
