/*
 * Non-null fields in incoming override the stored ones, and null fields keep the stored values.
 * Identity and uploadedAt come from existing. Example: an uploaded row with heartRate 72, merged
 * with steps 500, keeps heartRate 72, gains steps 500 and has uploadedAt reset to null. An
 * unchanged merge returns existing itself.
 */
package com.bellavia.ring.data.local

fun mergeDailyHealthFields(
    existing: DailyHealthDataEntity,
    incoming: DailyHealthDataEntity
): DailyHealthDataEntity {
    val merged = existing.copy(
        heartRate = incoming.heartRate ?: existing.heartRate,
        hrv = incoming.hrv ?: existing.hrv,
        stressIndex = incoming.stressIndex ?: existing.stressIndex,
        temperature = incoming.temperature ?: existing.temperature,
        bloodOxygen = incoming.bloodOxygen ?: existing.bloodOxygen,
        steps = incoming.steps ?: existing.steps,
        sleepType = incoming.sleepType ?: existing.sleepType
    )
    if (merged == existing) return existing
    return if (existing.uploadedAt != null) merged.copy(uploadedAt = null) else merged
}
