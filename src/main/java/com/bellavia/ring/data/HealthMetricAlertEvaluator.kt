/*
 * Judges ring health readings against fixed adult reference ranges and turns them into text rows
 * flagged abnormal and, where a reading is 30% or more beyond its bound, severe.
 * buildChangeAlertRows makes a baseline row for every metric from the newest ring or stored
 * readings. collectPostSyncAlerts scans the newly synced Room rows and adds sleep and step
 * streaks. mergeBaselineWithSyncAlerts lays the post-sync rows over the baseline, and
 * syncAbnormalOverviewKeys and the eval functions feed the overview. State shared between calls
 * lives only in two LocalCache keys; collectPostSyncAlerts reads the previous sync end before it
 * writes the new one.
 */
package com.bellavia.ring.data

import android.content.Context
import com.bellavia.ring.data.local.DailyHealthDataDao
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.data.local.RingHealthDatabase
import com.bellavia.ring.data.local.SleepNightStatistics
import com.bellavia.ring.data.local.aggregateSleepNightFromRows
import com.bellavia.ring.data.local.formatSleepDurationMs
import com.bellavia.ring.sdk.RingHealthData
import java.time.Instant
import java.time.LocalDate
import java.time.Year
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 统一维护：测量后异常判定、基线/同步提醒合并、总览异常规则。
 * 阈值为成人静息体征等一般参考值。
 */
object HealthMetricAlertEvaluator {

    /**
     * Holds the nowMs of the last collectPostSyncAlerts call, stored as a decimal string; it
     * decides whether the next sync counts as a long gap.
     */
    private const val CACHE_PREV_SYNC_END = "ring_last_sync_end_ms"
    /**
     * Holds the basic ISO date (yyyyMMdd) of the last day a short-sleep tip was produced, which
     * limits that tip to once per local day.
     */
    private const val CACHE_SLEEP_INSUFF_TIP_DAY = "ring_sleep_insufficient_tip_day_ymd"
    const val CONSECUTIVE_LOW_STEP_DAYS = 3
    const val CONSECUTIVE_SHORT_SLEEP_NIGHTS = 2
    /**
     * 24 × 60 × 60 × 1000 ms; a gap at least this long since the previous sync switches sleep
     * checking to the streak mode.
     */
    private const val MS_DAY = 86400000L
    private const val SEVERE_DEVIATION_RATIO = 0.3
    /**
     * 6 hours in milliseconds; main sleep below this is reported as insufficient.
     */
    const val SLEEP_INSUFFICIENT_MS = 21600000L
    const val SLEEP_TIP_HOUR_START = 6
    const val SPO2_ANOMALY_HIGH = 95
    const val STEP_LOW_THRESHOLD = 5000
    const val STRESS_ANOMALY_LOW = 51

    /**
     * Clamped to 10..120, so an unparseable or future birth year still gives a usable age for
     * hrvLowerBound.
     */
    fun ageFromBirthYear(birthYear: Int): Int =
        (Year.now().value - birthYear).coerceIn(10, 120)

    /**
     * 夜次边界：[nightEndDate] 前一日 18:00 至 [nightEndDate] 当日 18:00（本地时区）。
     */
    internal fun nightBoundsForLocalDate(nightEndDate: LocalDate, zone: ZoneId): Pair<Long, Long> {
        // Both ends are 18:00 local time, so across a daylight-saving change a night can last 23
        // or 25 hours rather than exactly 24.
        val end = nightEndDate.atTime(18, 0).atZone(zone).toInstant().toEpochMilli()
        val start = nightEndDate.minusDays(1).atTime(18, 0).atZone(zone).toInstant().toEpochMilli()
        return start to end
    }

    /**
     * The formatter is immutable, so one shared instance serves every call.
     */
    private val statsPeriodFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm")

    /** 格式化统计时间区间（起点不早于 0）。 */
    fun formatIncrementalStatsPeriod(fromMs: Long, toMs: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        // A negative start is clamped to the epoch, so the first-ever sync with no earlier point
        // still formats.
        val a = Instant.ofEpochMilli(fromMs.coerceAtLeast(0L)).atZone(zone).format(statsPeriodFormatter)
        val b = Instant.ofEpochMilli(toMs).atZone(zone).format(statsPeriodFormatter)
        return "$a — $b"
    }

    /**
     * Raw temperature is in hundredths of a degree Celsius, so this accepts 35.00–42.00 ℃;
     * anything outside is treated as missing, not as abnormal.
     */
    internal fun isValidTempRaw(t: Int): Boolean = t in 3500..4200

    /**
     * Like the other isValid checks, this rejects implausible sensor values so they yield "no
     * data" instead of a false alert.
     */
    internal fun isValidHr(h: Int): Boolean = h in 30..220

    internal fun isValidHrv(h: Int): Boolean = h in 5..300

    internal fun isValidSpo2(s: Int): Boolean = s in 80..100

    internal fun isValidStress(s: Int): Boolean = s in 1..100

    /** 参考范围下限以下，且偏离下限≥30%时判定为「严重」 */
    internal fun isSevereBelowThreshold(value: Double, lowerBound: Double): Boolean {
        // A value on the right side of the bound, or a non-positive bound, never counts as severe.
        // Example: heart rate 40 against 60 gives 20/60 ≈ 0.33, which is severe.
        if (value >= lowerBound || lowerBound <= 0.0) return false
        return (lowerBound - value) / lowerBound >= SEVERE_DEVIATION_RATIO
    }

    /** 参考范围上限以上，且超出上限≥30%时判定为「严重」 */
    internal fun isSevereAboveThreshold(value: Double, upperBound: Double): Boolean {
        if (value <= upperBound || upperBound <= 0.0) return false
        // Example: heart rate 140 against 100 gives 40/100 = 0.4, which is severe; stress 70
        // against 50 gives 0.4, also severe.
        return (value - upperBound) / upperBound >= SEVERE_DEVIATION_RATIO
    }

    /**
     * Example: age 35 falls in the second branch and gets a minimum of 35 ms; age 50 and above
     * gets 25 ms.
     */
    fun hrvLowerBound(age: Int): Int = when {
        age < 30 -> 40
        age < 40 -> 35
        age < 50 -> 30
        else -> 25
    }

    /**
     * Returns null for missing or implausible values, so the overview shows no verdict rather than
     * "normal".
     */
    fun evalHeartRate(hr: Int?): MetricOverviewEval? {
        if (hr == null || !isValidHr(hr)) return null
        val abnormal = hr < 60 || hr > 100
        val status = when {
            hr < 60 -> "偏低"
            hr > 100 -> "偏快"
            else -> "正常"
        }
        return MetricOverviewEval(abnormal, status)
    }

    fun evalTemperature(tempRaw: Int?): MetricOverviewEval? {
        if (tempRaw == null || !isValidTempRaw(tempRaw)) return null
        // Converts hundredths to degrees, for example 3650 becomes 36.5 ℃, which is inside
        // 36.0–37.2 and so normal.
        val t = tempRaw / 100.0
        val abnormal = t < 36.0 || t > 37.2
        val status = when {
            t < 36.0 -> "偏低"
            t > 37.2 -> "偏高"
            else -> "正常"
        }
        return MetricOverviewEval(abnormal, status)
    }

    fun evalHrv(hrv: Int?, birthYear: Int): MetricOverviewEval? {
        if (hrv == null || !isValidHrv(hrv)) return null
        // The age comes from the birth year, so the same HRV can be normal for an older user and
        // low for a younger one.
        val min = hrvLowerBound(ageFromBirthYear(birthYear))
        val abnormal = hrv < min
        val status = when {
            hrv < min -> "偏低"
            else -> "良好"
        }
        return MetricOverviewEval(abnormal, status)
    }

    fun evalSpo2(spo2: Int?): MetricOverviewEval? {
        if (spo2 == null || !isValidSpo2(spo2)) return null
        val abnormal = spo2 < SPO2_ANOMALY_HIGH
        val status = when {
            spo2 < SPO2_ANOMALY_HIGH -> "偏低"
            else -> "正常"
        }
        return MetricOverviewEval(abnormal, status)
    }

    fun evalStress(stress: Int?): MetricOverviewEval? {
        if (stress == null || !isValidStress(stress)) return null
        // 51 and above is abnormal, so 50 is the highest normal value.
        val abnormal = stress >= STRESS_ANOMALY_LOW
        return MetricOverviewEval(abnormal, if (abnormal) "偏高" else "正常")
    }

    fun evalSleepLastNight(lastNight: SleepNightStatistics?): MetricOverviewEval? {
        // Returns null both when there are no statistics and when the recorded sleep is zero or
        // negative.
        val sleepMs = lastNight?.actualSleepMs ?: return null
        if (sleepMs <= 0L) return null
        val abnormal = sleepMs < SLEEP_INSUFFICIENT_MS
        return MetricOverviewEval(abnormal, if (abnormal) "不足" else "可接受")
    }

    fun evalStepActivity(consecutiveLowStepDays: Int): MetricOverviewEval {
        // Only a streak of 3 or more low-step days is abnormal; the caller supplies the streak
        // count.
        val abnormal = consecutiveLowStepDays >= CONSECUTIVE_LOW_STEP_DAYS
        return MetricOverviewEval(abnormal, if (abnormal) "运动不足" else "可接受")
    }

    /** 从同步后的提醒行解析需在总览上标红的项。 */
    fun syncAbnormalOverviewKeys(syncAbnormal: List<ChangeAlertRow>): Set<String> =
        syncAbnormal.mapNotNull { overviewKeyFromSyncLine(it.line) }.toSet()

    /**
     * The prefix checks run before the contains checks for sleep and steps, so a line that starts
     * with a metric name is classified by that prefix even if it mentions sleep or steps later.
     * The checks match the line texts built in collectPostSyncAlerts, for example "昨夜主睡眠…" and "连续
     * N 天步数偏少…".
     */
    private fun overviewKeyFromSyncLine(line: String): String? = when {
        line.startsWith("心率") -> "heartRate"
        line.startsWith("体温") -> "temperature"
        line.startsWith("HRV") -> "hrv"
        line.startsWith("血氧") -> "spo2"
        line.startsWith("压力指数") -> "stress"
        line.contains("睡眠") || line.startsWith("昨夜") -> "sleep"
        line.contains("步数") -> "step"
        else -> null
    }

    /**
     * 从「当前最新读数」构建基线多条提醒。不读写 LocalCache。
     * [ring] 优先于 [recentData] 表中最后一条有值的记录。
     */
    fun buildChangeAlertRows(
        connectionOk: Boolean,
        birthYear: Int,
        ring: RingHealthData?,
        recentData: List<DailyHealthDataEntity>,
        lastNight: SleepNightStatistics?,
        consecutiveLowStepDays: Int = 0,
    ): List<ChangeAlertRow> {
        // With no connection the result is a single prompt row and no readings are evaluated.
        if (!connectionOk) {
            return listOf(ChangeAlertRow("请连接指环以获取数据", abnormal = false))
        }
        val age = ageFromBirthYear(birthYear)
        val hrvMin = hrvLowerBound(age)
        val out = mutableListOf<ChangeAlertRow>()

        // Each field falls back on its own: a ring object whose heartRate is null still uses the
        // last entry in recentData's list order that has a heart rate.
        val hr = ring?.heartRate ?: recentData.lastOrNull { it.heartRate != null }?.heartRate
        val hrv = ring?.hrv ?: recentData.lastOrNull { it.hrv != null }?.hrv
        // The ring's raw temperature and the stored temperature are both checked as hundredths of
        // a degree by isValidTempRaw.
        val temp = ring?.temperatureRaw ?: recentData.lastOrNull { it.temperature != null }?.temperature
        val spo2 = ring?.bloodOxygen ?: recentData.lastOrNull { it.bloodOxygen != null }?.bloodOxygen
        val stress = ring?.stressIndex ?: recentData.lastOrNull { it.stressIndex != null }?.stressIndex

        if (hr != null && isValidHr(hr)) {
            val abnormal = hr < 60 || hr > 100
            // Severe needs a reading at least 30% past a bound, for example 42 bpm or below or 130
            // bpm or above.
            val severe = abnormal && (
                isSevereBelowThreshold(hr.toDouble(), 60.0) || isSevereAboveThreshold(hr.toDouble(), 100.0)
            )
            val tag = when {
                hr < 60 -> "偏低"
                hr > 100 -> "偏快"
                else -> "正常"
            }
            out.add(
                ChangeAlertRow(
                    "心率：$hr bpm（$tag，参考静息约 60–100）",
                    abnormal = abnormal,
                    severe = severe,
                ),
            )
        } else {
            // Every metric always produces exactly one row, so the baseline has a fixed shape for
            // the merge.
            out.add(ChangeAlertRow("心率：暂无", abnormal = false))
        }

        if (temp != null && isValidTempRaw(temp)) {
            val t = temp / 100.0
            val abnormal = t < 36.0 || t > 37.2
            val severe = abnormal && (isSevereBelowThreshold(t, 36.0) || isSevereAboveThreshold(t, 37.2))
            val tag = when {
                t < 36.0 -> "偏低"
                t > 37.2 -> "偏高"
                else -> "正常"
            }
            out.add(
                ChangeAlertRow(
                    String.format("体温：%.1f℃（$tag，参考约 36.0–37.2）", t),
                    abnormal = abnormal,
                    severe = severe,
                ),
            )
        } else {
            out.add(ChangeAlertRow("体温：暂无", abnormal = false))
        }

        if (hrv != null && isValidHrv(hrv)) {
            val abnormal = hrv < hrvMin
            // Example: at age 25 the minimum is 40, so HRV 25 gives 15/40 = 0.375, which is
            // severe.
            val severe = abnormal && isSevereBelowThreshold(hrv.toDouble(), hrvMin.toDouble())
            val tag = if (abnormal) "偏低" else "良好"
            out.add(
                ChangeAlertRow(
                    "HRV：$hrv ms（$tag，您年龄段宜 ≥$hrvMin ms）",
                    abnormal = abnormal,
                    severe = severe,
                ),
            )
        } else {
            out.add(ChangeAlertRow("HRV：暂无", abnormal = false))
        }

        if (spo2 != null && isValidSpo2(spo2)) {
            val abnormal = spo2 < SPO2_ANOMALY_HIGH
            val severe = abnormal && isSevereBelowThreshold(spo2.toDouble(), SPO2_ANOMALY_HIGH.toDouble())
            val tag = if (abnormal) "偏低" else "正常"
            out.add(
                ChangeAlertRow(
                    "血氧：$spo2%（$tag，静息时宜 ≥$SPO2_ANOMALY_HIGH%）",
                    abnormal = abnormal,
                    severe = severe,
                ),
            )
        } else {
            out.add(ChangeAlertRow("血氧：暂无", abnormal = false))
        }

        if (stress != null && isValidStress(stress)) {
            val abnormal = stress >= STRESS_ANOMALY_LOW
            // Stress uses 50 (one below the anomaly threshold) as the upper bound, so severe
            // starts at 65.
            val severe = abnormal && isSevereAboveThreshold(stress.toDouble(), (STRESS_ANOMALY_LOW - 1).toDouble())
            val tag = if (abnormal) "偏高" else "正常"
            out.add(
                ChangeAlertRow(
                    "压力指数：$stress（$tag，${STRESS_ANOMALY_LOW - 1} 以下通常更轻松）",
                    abnormal = abnormal,
                    severe = severe,
                ),
            )
        } else {
            // This text starts with "压力" but not "压力指数"; metricKeyFromBaselineLine matches the
            // shorter prefix, so both stress rows merge correctly.
            out.add(ChangeAlertRow("压力：暂无", abnormal = false))
        }

        if (lastNight != null) {
            // Unlike evalSleepLastNight, a zero duration here is reported as insufficient instead
            // of being skipped.
            val sleepAbnormal = lastNight.actualSleepMs < SLEEP_INSUFFICIENT_MS
            val sleepSevere = sleepAbnormal && isSevereBelowThreshold(
                lastNight.actualSleepMs.toDouble(),
                SLEEP_INSUFFICIENT_MS.toDouble(),
            )
            out.add(
                ChangeAlertRow(
                    "睡眠（昨夜主睡眠）：约 ${formatSleepDurationMs(lastNight.actualSleepMs)}（" +
                        "${
                            if (sleepAbnormal) {
                                "不足"
                            } else {
                                "可接受"
                            }
                        }" +
                        "，成人目标一般约 7–9 小时，如低于6小时需关注）",
                    abnormal = sleepAbnormal,
                    severe = sleepSevere,
                ),
            )
        } else {
            out.add(ChangeAlertRow("睡眠：暂无有效分段，请连接指环并同步", abnormal = false))
        }

        // The step row is always added, even when the streak is 0, and it is never marked severe.
        val stepTag = if (consecutiveLowStepDays >= CONSECUTIVE_LOW_STEP_DAYS) "运动不足" else "可接受"
        out.add(
            ChangeAlertRow(
                "活动量：自今日起已连续 $consecutiveLowStepDays 天日最高步数 < $STEP_LOW_THRESHOLD 步" +
                    "（${stepTag}，连续 ≥$CONSECUTIVE_LOW_STEP_DAYS 天需关注）",
                abnormal = consecutiveLowStepDays >= CONSECUTIVE_LOW_STEP_DAYS,
                severe = false,
            ),
        )

        return out
    }

    /**
     * Gives the sync rows and baseline rows a common metric identity so the merge can pair them.
     */
    private enum class AlertMetricKey {
        HEART, TEMP, HRV, SPO2, STRESS, SLEEP, STEP,
    }

    /**
     * Uses the same classification rules as overviewKeyFromSyncLine, but returns enum keys for the
     * merge.
     */
    private fun metricKeyFromSyncLine(line: String): AlertMetricKey? = when {
        line.startsWith("心率") -> AlertMetricKey.HEART
        line.startsWith("体温") -> AlertMetricKey.TEMP
        line.startsWith("HRV") -> AlertMetricKey.HRV
        line.startsWith("血氧") -> AlertMetricKey.SPO2
        line.startsWith("压力指数") -> AlertMetricKey.STRESS
        line.contains("睡眠") || line.startsWith("昨夜") -> AlertMetricKey.SLEEP
        line.contains("步数") -> AlertMetricKey.STEP
        else -> null
    }

    /**
     * Baseline rows have fixed prefixes, so plain prefix matching is enough; the "activity" prefix
     * identifies the step row.
     */
    private fun metricKeyFromBaselineLine(line: String): AlertMetricKey? = when {
        line.startsWith("心率") -> AlertMetricKey.HEART
        line.startsWith("体温") -> AlertMetricKey.TEMP
        line.startsWith("HRV") -> AlertMetricKey.HRV
        line.startsWith("血氧") -> AlertMetricKey.SPO2
        line.startsWith("压力") -> AlertMetricKey.STRESS
        line.startsWith("睡眠") -> AlertMetricKey.SLEEP
        line.startsWith("活动量") -> AlertMetricKey.STEP
        else -> null
    }

    /**
     * 同步后对有异常的类别，用本次计算结果替换基线中对应行；其余可识别类别保留基线文字并清除异常标记。
     * [syncAbnormal] 应为 [collectPostSyncAlerts] 返回的 rows；为空时原样返回基线。
     */
    fun mergeBaselineWithSyncAlerts(
        baseline: List<ChangeAlertRow>,
        syncAbnormal: List<ChangeAlertRow>,
    ): List<ChangeAlertRow> {
        // Returns the same baseline list when nothing abnormal was found after the sync.
        if (syncAbnormal.isEmpty()) return baseline
        // If two sync rows map to the same metric, toMap keeps the later one.
        val syncByKey = syncAbnormal
            .mapNotNull { row -> metricKeyFromSyncLine(row.line)?.let { it to row } }
            .toMap()
        // Rows with no recognised prefix, such as the connection prompt, pass through unchanged.
        return baseline.map { base ->
            val k = metricKeyFromBaselineLine(base.line) ?: return@map base
            // Example: the baseline heart row is flagged abnormal but the sync found no heart
            // issue, so the baseline text is kept with both flags cleared.
            syncByKey[k] ?: base.copy(abnormal = false, severe = false)
        }
    }

    /** 自 [today] 起向前最多 [days] 天，连续「日最高步数 >0 且 < [STEP_LOW_THRESHOLD]」的天数。 */
    internal suspend fun maxConsecutiveLowStepDays(
        dao: DailyHealthDataDao,
        deviceMac: String,
        today: LocalDate,
        days: Int,
        zone: ZoneId,
    ): Int {
        // Walks backwards one calendar day at a time from today and stops at the first day that
        // does not qualify.
        var run = 0
        for (i in 0 until days) {
            val day = today.minusDays(i.toLong())
            val start = day.atStartOfDay(zone).toInstant().toEpochMilli()
            // The end is one millisecond before the next midnight, so adjacent days do not share a
            // boundary instant.
            val end = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1L
            val rows = try {
                dao.getByTimestampRangeAndMac(start, end, deviceMac)
            } catch (e: Exception) {
                // A failed query counts as a day without data, which ends the streak.
                emptyList()
            }
            val maxSteps = rows.mapNotNull { it.steps }.maxOrNull() ?: 0
            // A day with no steps recorded (maximum 0) breaks the streak as well. Example: today
            // 3000, yesterday 4000, the day before 8000 gives 2.
            if (maxSteps in 1 until STEP_LOW_THRESHOLD) {
                run++
            } else {
                break
            }
        }
        return run
    }

    /**
     * 自 [nightEnd] 对应夜次起向前最多 [maxNights] 夜，连续主睡眠不足 [SLEEP_INSUFFICIENT_MS] 的夜数；
     * 尚未结束的夜次跳过，无统计结果即中止。
     */
    internal suspend fun consecutiveShortSleepNightsFromLast(
        dao: DailyHealthDataDao,
        deviceMac: String,
        nightEnd: LocalDate,
        maxNights: Int,
        nowMs: Long,
        zone: ZoneId,
    ): Int {
        // Counts back night by night from the night ending on the given date.
        var run = 0
        for (i in 0 until maxNights) {
            val endDay = nightEnd.minusDays(i.toLong())
            val (nightStart, nightEnd) = nightBoundsForLocalDate(endDay, zone)
            // A night that has not ended yet is skipped but still uses up one of maxNights; nights
            // that have ended are checked.
            if (nightEnd > nowMs) continue
            val nightRows = try {
                // The end instant is excluded from the query, matching the half-open night window.
                dao.getByTimestampRangeAndMac(nightStart, nightEnd - 1, deviceMac)
            } catch (e: Exception) {
                emptyList()
            }
            val stats = aggregateSleepNightFromRows(nightRows, nightStart, nightEnd)
            // A night with no aggregated statistics is not counted as short, so it ends the run
            // just as an adequate night does.
            val short = stats != null && stats.actualSleepMs < SLEEP_INSUFFICIENT_MS
            if (short) {
                run++
            } else {
                break
            }
        }
        return run
    }

    /** 今日起向前连续「日最高步数>0 且 < [STEP_LOW_THRESHOLD]」的天数（最多统计 7 天）。 */
    suspend fun consecutiveLowStepStreak(context: Context, deviceMac: String): Int = withContext(Dispatchers.IO) {
        // Uses the device's current date and zone, unlike collectPostSyncAlerts, which derives
        // today from nowMs.
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val dao = RingHealthDatabase.getDatabase(context).dailyHealthDataDao()
        maxConsecutiveLowStepDays(dao, deviceMac, today, 7, zone)
    }

    /**
     * 同步完成后调用：评估 [incrementalFromMs] 至 [nowMs] 区间内数据的心率、血氧、HRV、体温、压力异常；
     * 距上次同步不足一天时按昨夜主睡眠提醒（每日至多一次），否则按最近连续短睡夜数提醒；
     * 另按近 7 日连续低步数提醒。
     */
    suspend fun collectPostSyncAlerts(
        context: Context,
        incrementalFromMs: Long,
        nowMs: Long,
        deviceMac: String,
    ): PostSyncHealthAlertResult = withContext(Dispatchers.IO) {
        val birthYearStr = LocalCache.get("user_birth_year")
        // If the birth year is missing or unparseable, 1995 is used, so the HRV minimum always has
        // an age to go on.
        val birthYear = birthYearStr?.toIntOrNull() ?: 1995
        val age = ageFromBirthYear(birthYear)
        val hrvMin = hrvLowerBound(age)

        val dao = RingHealthDatabase.getDatabase(context).dailyHealthDataDao()
        val zone = ZoneId.systemDefault()
        val now = Instant.ofEpochMilli(nowMs).atZone(zone)
        val today = now.toLocalDate()

        val prevSyncEnd = LocalCache.get(CACHE_PREV_SYNC_END)?.toLongOrNull() ?: 0L
        // No stored value (0) or a gap of at least 24 h selects the streak-based sleep check;
        // otherwise the last-night check runs.
        val isLongGap = prevSyncEnd <= 0L || (nowMs - prevSyncEnd) >= MS_DAY
        val qFrom = incrementalFromMs.coerceAtLeast(0L)
        val statsPeriod = formatIncrementalStatsPeriod(qFrom, nowMs, zone)
        // A failed query leaves the incremental list empty, so only the sleep and step checks can
        // still produce rows.
        val incremental = try {
            dao.getByTimestampRangeAndMac(qFrom, nowMs, deviceMac)
        } catch (e: Exception) {
            emptyList()
        }

        // key -> 提醒行，最后按固定顺序输出
        val byKey = linkedMapOf<String, ChangeAlertRow>()

        // 本次增量：心率异常（取偏离正常区间最大者）
        var hrBest: DailyHealthDataEntity? = null
        // Starting at -1 lets any out-of-range reading win. The largest distance from 60–100 is
        // kept, and ties keep the first one: 45 (15 below) beats 112 (12 above).
        var hrBest2 = -1
        for (x in incremental) {
            val h = x.heartRate ?: continue
            if (!isValidHr(h) || (h in 60..100)) continue
            val dev = if (h < 60) 60 - h else h - 100
            if (dev > hrBest2) {
                hrBest = x
                hrBest2 = dev
            }
        }
        hrBest?.heartRate?.let { h ->
            val tag = if (h < 60) "偏低" else "偏快"
            byKey["heart"] = ChangeAlertRow(
                "心率在统计区间内曾达 $h 次/分（$tag，成人静息参考约 60–100）",
                abnormal = true,
                severe = isSevereBelowThreshold(h.toDouble(), 60.0) || isSevereAboveThreshold(h.toDouble(), 100.0),
            )
        }

        // 血氧低
        var sBest: DailyHealthDataEntity? = null
        // 200 is above any valid SpO2, so the first low reading always replaces it and the lowest
        // one is kept.
        var sBest2 = 200
        for (x in incremental) {
            val s = x.bloodOxygen ?: continue
            if (!isValidSpo2(s) || s >= SPO2_ANOMALY_HIGH) continue
            if (s < sBest2) {
                sBest = x
                sBest2 = s
            }
        }
        sBest?.bloodOxygen?.let { s ->
            byKey["spo2"] = ChangeAlertRow(
                "血氧在统计区间内曾低至 $s%，宜关注（静息多 ≥$SPO2_ANOMALY_HIGH%）",
                abnormal = true,
                severe = isSevereBelowThreshold(s.toDouble(), SPO2_ANOMALY_HIGH.toDouble()),
            )
        }

        // HRV 低
        var hv: DailyHealthDataEntity? = null
        // Any valid HRV below the age-based minimum replaces this start value, and the lowest one
        // is kept.
        var hv2 = Int.MAX_VALUE
        for (x in incremental) {
            val h = x.hrv ?: continue
            if (!isValidHrv(h) || h >= hrvMin) continue
            if (h < hv2) {
                hv = x
                hv2 = h
            }
        }
        hv?.hrv?.let { h ->
            byKey["hrv"] = ChangeAlertRow(
                "HRV 在统计区间内曾低至 ${h}ms（您年龄段宜 ≥约 ${hrvMin}ms，偏低或与压力/恢复有关）",
                abnormal = true,
                severe = isSevereBelowThreshold(h.toDouble(), hrvMin.toDouble()),
            )
        }

        // 体温异常
        var tEx: DailyHealthDataEntity? = null
        // The comparison is strict and starts from 0.0, so only readings outside 36.0–37.2 ℃ can
        // be selected; the reading farthest outside wins.
        var tEx2 = 0.0
        for (x in incremental) {
            val t = x.temperature ?: continue
            if (!isValidTempRaw(t)) continue
            val c = t / 100.0
            val ex = when {
                c < 36.0 -> 36.0 - c
                c > 37.2 -> c - 37.2
                else -> 0.0
            }
            if (ex > tEx2) {
                tEx2 = ex
                tEx = x
            }
        }
        tEx?.temperature?.let { t ->
            val c = t / 100.0
            val tag = when {
                c < 36.0 -> "偏低"
                c > 37.2 -> "偏高"
                else -> "正常"
            }
            byKey["temp"] = ChangeAlertRow(
                String.format("体温在统计区间内约 %.1f℃（$tag，参考约 36.0–37.2℃）", c),
                abnormal = true,
                severe = isSevereBelowThreshold(c, 36.0) || isSevereAboveThreshold(c, 37.2),
            )
        }

        // 压力指数偏高
        var stNew: DailyHealthDataEntity? = null
        // Only readings of 51 and above get through the filter, so the highest of them is kept.
        var stNew2 = 0
        for (x in incremental) {
            val s = x.stressIndex ?: continue
            if (!isValidStress(s) || s < STRESS_ANOMALY_LOW) continue
            if (s > stNew2) {
                stNew = x
                stNew2 = s
            }
        }
        stNew?.stressIndex?.let { s ->
            byKey["stress"] = ChangeAlertRow(
                "压力指数在统计区间内曾达 $s（相对偏高，宜主动放松；一般宜低于 ${STRESS_ANOMALY_LOW - 1} 更轻松）",
                abnormal = true,
                severe = isSevereAboveThreshold(s.toDouble(), (STRESS_ANOMALY_LOW - 1).toDouble()),
            )
        }

        // 睡眠提醒：距上次同步超过一天（或从未同步）时按连续短睡夜数判定；
        // 否则在 6 点后按昨夜 18:00–今日 18:00 主睡眠区间判定，每日至多提醒一次。
        if (isLongGap) {
            // Counts up to 7 nights ending today; if the sync happens before 18:00, tonight's
            // window is still open and is skipped.
            val run = consecutiveShortSleepNightsFromLast(dao, deviceMac, today, 7, nowMs, zone)
            val line = when {
                // A single short night is not enough; at least 2 in a row are needed for this row.
                run >= CONSECUTIVE_SHORT_SLEEP_NIGHTS -> {
                    val dEnd = today.format(DateTimeFormatter.ofPattern("yyyy年M月d日"))
                    "最近连续 $run 个夜晚睡眠不足（主睡眠多低于约 6 小时/夜；统计截至 $dEnd）"
                }
                else -> null
            }
            if (line != null) {
                byKey["sleep"] = ChangeAlertRow(line, abnormal = true, severe = false)
            }
        } else {
            // Before 06:00 the sleep window is not checked, so no tip is given and the
            // once-per-day mark is not used up.
            if (now.toLocalTime().hour >= 6) {
                val tipDay = today.format(DateTimeFormatter.BASIC_ISO_DATE)
                // The mark is written only when a tip is actually produced, so a sync earlier the
                // same day that found enough sleep does not block a later tip.
                if (LocalCache.get(CACHE_SLEEP_INSUFF_TIP_DAY) != tipDay) {
                    val (nStart, nEnd) = nightBoundsForLocalDate(today, zone) // 昨夜 18:00–今 18:00 主睡眠
                    val nightRows = try {
                        dao.getByTimestampRangeAndMac(nStart, nEnd - 1, deviceMac)
                    } catch (e: Exception) {
                        emptyList()
                    }
                    val stats = aggregateSleepNightFromRows(nightRows, nStart, nEnd)
                    // Sleep must be greater than zero, so a night with no recorded sleep gives no
                    // tip.
                    if (stats != null && stats.actualSleepMs in 1..<SLEEP_INSUFFICIENT_MS) {
                        val period = formatIncrementalStatsPeriod(nStart, nEnd, zone)
                        byKey["sleep"] = ChangeAlertRow(
                            "昨夜主睡眠仅约 ${formatSleepDurationMs(stats.actualSleepMs)}" +
                                "（目标成人多约 7–9 小时，低于约 6 小时需关注；统计区间 $period）",
                            abnormal = true,
                            severe = isSevereBelowThreshold(stats.actualSleepMs.toDouble(), SLEEP_INSUFFICIENT_MS.toDouble()),
                        )
                        // Recorded right after the tip so that later syncs the same local day skip
                        // this check.
                        LocalCache.put(CACHE_SLEEP_INSUFF_TIP_DAY, tipDay)
                    }
                }
            }
        }

        // 步数偏少（近 7 日内自今日起连续低步数天数）
        val stepRun = maxConsecutiveLowStepDays(dao, deviceMac, today, 7, zone)
        if (stepRun >= CONSECUTIVE_LOW_STEP_DAYS) {
            // Example: a streak of 3 gives a range from two days before today through today.
            val a = today.minusDays((stepRun - 1).toLong()).format(DateTimeFormatter.ofPattern("yyyy年M月d日"))
            val b = today.format(DateTimeFormatter.ofPattern("yyyy年M月d日"))
            byKey["step"] = ChangeAlertRow(
                "连续 $stepRun 天步数偏少（日最高低于约 ${STEP_LOW_THRESHOLD} 步；统计区间 $a — $b）",
                abnormal = true,
                severe = false,
            )
        }

        // Written last, so this call's long-gap decision used the previous value and the next call
        // measures from this nowMs.
        LocalCache.put(CACHE_PREV_SYNC_END, nowMs.toString())

        // Fixes the output order regardless of insertion order; metrics with no alert are left
        // out.
        val order = listOf("heart", "spo2", "hrv", "temp", "stress", "sleep", "step")
        PostSyncHealthAlertResult(
            periodDescription = statsPeriod,
            rows = order.mapNotNull { byKey[it] },
        )
    }
}
