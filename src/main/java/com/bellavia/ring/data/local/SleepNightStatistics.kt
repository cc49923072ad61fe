/*
 * Derives per-night sleep figures from timestamped ring rows, where sleepType 1 marks awake, 2–4
 * mark sleep stages, and heart rate shows when the ring was worn. A main night is chosen from an
 * anchor time: sleep-stage rows in a broad 18:00–14:00 window are split into sessions at 45-minute
 * gaps, and each session is judged by its overlap with a 21:00–09:00 core. Bed time, wake time and
 * the mid-night wake count are computed after short daytime naps that end in awake are rewritten
 * as awake. These figures and the stage totals keep only rows inside heart-rate worn intervals,
 * when any such rows remain. The shichen functions measure sleep minutes inside each two-hour
 * traditional period and in two virtual night periods.
 */
package com.bellavia.ring.data.local

import com.bellavia.ring.data.SleepShichenCoverage
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar

/**
 * When filled by aggregateSleepNightFromRows, actualSleepMs equals lightMs + deepMs + remMs, so
 * efficiency is the stage 2–4 time divided by all staged time.
 */
data class SleepNightStatistics(
  val windowStartMs: Long,
  val windowEndMs: Long,
  /** 实际入睡合计（ms） */
  val actualSleepMs: Long,
  val awakeMs: Long,
  val lightMs: Long,
  val deepMs: Long,
  val remMs: Long,
) {
  val totalInBedMs: Long get() = awakeMs + lightMs + deepMs + remMs

  /** 入睡 / 上床（总存床）比例 */
  val efficiency: Float?
    get() {
      val total = totalInBedMs
      // Example: 6 h asleep out of 7 h in bed gives about 0.857; a zero total returns null instead
      // of dividing by zero.
      return if (total > 0L) actualSleepMs.toFloat() / total else null
    }
}

/** 凌晨此小时之前仍归属前一个夜晚。 */
private const val MAIN_NIGHT_EARLY_MORNING_CUTOFF_HOUR = 4

/**
 * 生成「用于主夜/跨午换算」的参考锚点。
 *
 * - 凌晨 cutoff 之前：回退一天（保持同一时刻）
 * - cutoff 之后：原样返回
 */
fun mainNightReferenceAnchorMs(anchorNowMs: Long = System.currentTimeMillis()): Long {
    // Example: 02:30 on the 10th becomes 02:30 on the 9th, so the core window built from it ends
    // at 09:00 on the 9th; 04:00 or later is returned unchanged.
    val cal = Calendar.getInstance().apply { timeInMillis = anchorNowMs }
    if (cal.get(Calendar.HOUR_OF_DAY) < MAIN_NIGHT_EARLY_MORNING_CUTOFF_HOUR) {
        cal.add(Calendar.DAY_OF_YEAR, -1)
    }
    return cal.timeInMillis
}

/**
 * 给定指定日期，计算出「应当用于主夜换算」的参考锚点。
 * - 当 date == today：等同于 [mainNightReferenceAnchorMs]
 * - 其他日期：用该日期 14:00
 */
fun mainNightAnchorMsForDate(date: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Long {
    // Any other date yields 14:00 on that date, which makes the core run from 21:00 the day before
    // to 09:00 on that date, with the broad window ending exactly at this anchor.
    return if (date == LocalDate.now(zone)) {
        mainNightReferenceAnchorMs()
    } else {
        date.atTime(14, 0).atZone(zone).toInstant().toEpochMilli()
    }
}

/** 与「主夜核心時段」的重叠毫秒（用于在多夜睡眠中选主夜） */
private fun coreNightOverlapMs(sessionStart: Long, sessionEnd: Long, coreStart: Long, coreEnd: Long): Long =
    maxOf(0L, minOf(sessionEnd, coreEnd) - maxOf(sessionStart, coreStart))

/**
 * Returns null when no stage 2–4 row falls in the broad window (inclusive at both ends); otherwise
 * each session is the [first, last] timestamp of a run of sleep rows.
 */
private fun buildMainNightSleepContext(
    allRows: List<DailyHealthDataEntity>,
    anchorNowMs: Long,
): MainNightSleepContext? {
    val cal = Calendar.getInstance().apply {
        timeInMillis = anchorNowMs
        set(Calendar.HOUR_OF_DAY, 9)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    // 核心时段：前日 21:00 – 当日 09:00
    val coreEnd = cal.timeInMillis
    // Starts are fixed millisecond offsets back from 09:00 on the anchor's day: 12 h gives 21:00
    // and 15 h gives 18:00 on the previous day.
    val coreStart = coreEnd - 12 * 3_600_000L
    // 宽窗口：前日 18:00 – 当日 14:00
    val broadStart = coreEnd - 15 * 3_600_000L
    // The same calendar is still at 09:00:00.000 on the anchor's day, so only the hour moves to
    // 14.
    cal.set(Calendar.HOUR_OF_DAY, 14)
    val broadEnd = cal.timeInMillis

    val sleepRows = allRows
        .filter { isSleepStageType(it.sleepType ?: 0) && it.timestamp in broadStart..broadEnd }
        .sortedBy { it.timestamp }
    if (sleepRows.isEmpty()) return null

    val sleepSessions = mutableListOf<Pair<Long, Long>>()
    var sessionStart = sleepRows[0].timestamp
    var prevTs = sleepRows[0].timestamp
    for (i in 1 until sleepRows.size) {
        // Example: rows at 23:00, 23:30 and 01:00 give sessions [23:00, 23:30] and [01:00, 01:00],
        // since the 90-minute gap exceeds 45 minutes; a lone row becomes a zero-length session.
        if (sleepRows[i].timestamp - prevTs > SLEEP_SESSION_GAP_MS) {
            sleepSessions.add(sessionStart to prevTs)
            sessionStart = sleepRows[i].timestamp
        }
        prevTs = sleepRows[i].timestamp
    }
    // Closes the last run, which the loop never emits.
    sleepSessions.add(sessionStart to prevTs)

    return MainNightSleepContext(
        coreStart = coreStart,
        coreEnd = coreEnd,
        broadStart = broadStart,
        broadEnd = broadEnd,
        sleepSessions = sleepSessions,
    )
}

/** 主夜上床时刻：与核心时段有重叠的会话中最早的起点。 */
fun resolveMainNightSleepOnsetMs(
    allRows: List<DailyHealthDataEntity>,
    anchorNowMs: Long = mainNightReferenceAnchorMs(),
): Long? {
    val ctx = buildMainNightSleepContext(allRows, anchorNowMs) ?: return null
    // Zero-length sessions, such as a single sleep row, have no overlap and never supply the
    // onset.
    return ctx.sleepSessions
        .asSequence()
        .filter { coreNightOverlapMs(it.first, it.second, ctx.coreStart, ctx.coreEnd) > 0L }
        .minOfOrNull { it.first }
}

/** 主夜上床与起床边界：取与核心时段重叠最长的会话，起床时刻延后一个会话间隔并截至宽窗口终点。 */
fun mainNightSleepBoundsFromRows(
    allRows: List<DailyHealthDataEntity>,
    anchorNowMs: Long = mainNightReferenceAnchorMs(),
): Pair<Long, Long>? {
    val ctx = buildMainNightSleepContext(allRows, anchorNowMs) ?: return null

    // 选与「主夜核心時段」重叠最长的一段
    var best: Pair<Long, Long> = ctx.sleepSessions.first()
    if (ctx.sleepSessions.size > 1) {
        var maxO = coreNightOverlapMs(best.first, best.second, ctx.coreStart, ctx.coreEnd)
        for (i in 1 until ctx.sleepSessions.size) {
            val cand = ctx.sleepSessions[i]
            val o = coreNightOverlapMs(cand.first, cand.second, ctx.coreStart, ctx.coreEnd)
            // The strict comparison keeps the earliest session when overlaps tie.
            if (maxO < o) {
                maxO = o
                best = cand
            }
        }
    }
    // The first session is the default even when no session overlaps the core, so this check
    // rejects that case.
    if (coreNightOverlapMs(best.first, best.second, ctx.coreStart, ctx.coreEnd) <= 0L) return null

    // Example: a best session ending at 06:10 gives a wake time of 06:55; one ending at 13:40 is
    // clipped to the 14:00 broad end.
    val wakeUpMs = minOf(best.second + SLEEP_SESSION_GAP_MS, ctx.broadEnd)
    return best.first to wakeUpMs
}

/** 睡眠行间隔超过此值即切分为新会话。 */
private const val SLEEP_SESSION_GAP_MS = 45 * 60_000L
/** 相邻心率样本间隔超过此值视为未佩戴。 */
private const val HR_GAP_WORN_MS = 45 * 60_000L
/** 日间假睡：清醒前连续睡眠累计低于此值视为假睡。 */
private const val DAYTIME_FALSE_SLEEP_MIN_BEFORE_AWAKE_MS = 25 * 60_000L
/** 日间假睡：单段睡眠计入累计时的上限。 */
private const val DAYTIME_FALSE_SLEEP_MAX_SEG_MS = 3 * 60 * 60_000L

/** 已戴戒时段：HR 有效连续段（间隔超 [HR_GAP_WORN_MS] 判未戴），返回各段 [首, 尾] 闭区间。 */
fun hrWornIntervals(allRows: List<DailyHealthDataEntity>): List<Pair<Long, Long>> {
    // Only heart rates from 30 to 220 mark the ring as worn; rows with a null or other value are
    // ignored, and duplicate timestamps fall into the same interval.
    val ts = allRows.mapNotNull { row -> row.heartRate?.takeIf { it in 30..220 }?.let { row.timestamp } }.sorted()
    if (ts.isEmpty()) return emptyList()
    val out = mutableListOf<Pair<Long, Long>>()
    var s = ts[0]
    var prev = ts[0]
    for (i in 1 until ts.size) {
        val t = ts[i]
        // Example: samples at 22:00, 22:30 and 23:30 give [22:00, 22:30] and [23:30, 23:30], since
        // the 60-minute gap exceeds 45 minutes.
        if (t - prev > HR_GAP_WORN_MS) {
            out.add(s to prev)
            s = t
        }
        prev = t
    }
    out.add(s to prev)
    return out
}

private fun filterSleepByWornIntervals(
    sleepRows: List<DailyHealthDataEntity>,
    worn: List<Pair<Long, Long>>,
): List<DailyHealthDataEntity> {
    // With no worn interval nothing passes; both callers check for this first and keep the
    // unfiltered rows instead.
    if (worn.isEmpty()) return emptyList()
    return sleepRows.filter { row ->
        worn.any { (ws, we) -> row.timestamp in ws..we }
    }
}

/** 无佩戴区间时原样返回；否则仅保留佩戴区间内的睡眠行，过滤后为空则原样返回。 */
private fun sleepRowsWithinWornOrAll(
    sleepRows: List<DailyHealthDataEntity>,
    allRows: List<DailyHealthDataEntity>,
): List<DailyHealthDataEntity> {
    val worn = hrWornIntervals(allRows)
    if (worn.isEmpty()) return sleepRows
    val filtered = filterSleepByWornIntervals(sleepRows, worn)
    // Without this fallback, a night whose sleep rows all lie outside worn intervals would yield
    // no rows at all.
    return filtered.takeIf { it.isNotEmpty() } ?: sleepRows
}

/** 首个睡眠分期行的时间戳。 */
private fun firstSleepStageOnsetMsFirstTs(list: List<DailyHealthDataEntity>): Long? =
    list.firstOrNull { isSleepStageType(it.sleepType ?: 0) }?.timestamp

/** 各候选上床时刻取最早者。 */
private fun firstSleepStageOnsetMs(
    sleepRows: List<DailyHealthDataEntity>,
    allRows: List<DailyHealthDataEntity>,
): Long? {
    val worn = hrWornIntervals(allRows)
    // The first-row lookups follow list order, so sleepRows must be time-sorted; the result is the
    // earlier of the raw and worn-filtered first stage rows, or only the raw one when filtering
    // leaves nothing.
    if (worn.isEmpty()) return firstSleepStageOnsetMsFirstTs(sleepRows)
    val filtered = filterSleepByWornIntervals(sleepRows, worn)
    if (filtered.isEmpty()) return firstSleepStageOnsetMsFirstTs(sleepRows)
    return listOfNotNull(
        firstSleepStageOnsetMsFirstTs(sleepRows),
        firstSleepStageOnsetMsFirstTs(filtered),
    ).minOrNull()
}

/**
 * 在 `(wakeTs, boundEndMs)` 内「醒后」是否仍出现睡眠。
 * [wakeTs] 与 [boundEndMs] 均**独占**。
 */
private fun resumedSleepBefore(
    wakeTs: Long,
    boundEndMs: Long,
    rows: List<DailyHealthDataEntity>,
    isSleep: (Int) -> Boolean,
): Boolean {
    for (row in rows) {
        if (row.timestamp <= wakeTs) continue
        // Relies on rows being sorted by timestamp: the break at boundEndMs skips every later row.
        if (row.timestamp >= boundEndMs) break
        if (row.sleepType?.let(isSleep) == true) return true
    }
    return false
}

/**
 * 日间假睡过滤：06:00–18:00 内分期 4 紧接清醒（1）时，向前取连续睡眠分期段，
 * 若其累计时长（单段封顶 [DAYTIME_FALSE_SLEEP_MAX_SEG_MS]）不足 [DAYTIME_FALSE_SLEEP_MIN_BEFORE_AWAKE_MS]，整段改记为清醒。
 */
fun normalizeDaytimeShortSleepStageSeries(sortedStages: List<Pair<Long, Int>>, zoneId: ZoneId = ZoneId.systemDefault()): List<Int> {
    val n = sortedStages.size
    // With fewer than two samples there is no stage-4-to-awake pair to test.
    if (n < 2) return sortedStages.map { it.second }

    // Marks are collected first and applied at the end, so erasing one run does not change the
    // stages that later checks read.
    val shouldErase = BooleanArray(n)
    val t0 = LocalTime.of(6, 0)
    val t18 = LocalTime.of(18, 0)
    for (k in 0 until (n - 1)) {
        // Only a 4 directly followed by a 1 triggers the check; a run ending in 2 or 3 before
        // waking is left unchanged.
        if (sortedStages[k].second != 4) continue
        if (sortedStages[k + 1].second != 1) continue
        if (!isDaytime612To18Inclusive(zoneId, t0, t18, sortedStages[k + 1].first)) continue

        // 向前扩展到连续睡眠分期段的起点
        var a = k
        while (a > 0 && sortedStages[a - 1].second in 2..4) {
            a--
        }
        var ws = 0L
        for (i in a..k) {
            val st = sortedStages[i].second
            if (st in 2..4) {
                // Each sample's duration is the gap to the next sample, clamped to 0–3 h; i+1 is
                // at most k+1, so it stays in range. Example: 2 at 10:00, 4 at 10:10 and 1 at
                // 10:20 sum to 20 min, below 25, so both sleep samples become 1; with the awake
                // sample at 10:30 the sum is 30 min and nothing changes.
                ws += (sortedStages[i + 1].first - sortedStages[i].first).coerceIn(0L, DAYTIME_FALSE_SLEEP_MAX_SEG_MS)
            }
        }
        if (ws < DAYTIME_FALSE_SLEEP_MIN_BEFORE_AWAKE_MS) {
            for (z in a..k) {
                shouldErase[z] = true
            }
        }
    }
    return sortedStages.mapIndexed { i, pair ->
        if (shouldErase[i]) 1 else pair.second
    }
}

private fun isDaytime612To18Inclusive(zoneId: ZoneId, t0: LocalTime, t18: LocalTime, instantMs: Long): Boolean {
    val l = Instant.ofEpochMilli(instantMs).atZone(zoneId).toLocalTime()
    // Both 06:00 and 18:00 count as daytime.
    return !(l.isBefore(t0)) && !l.isAfter(t18)
}

/** 将判定为日间假睡的行改记为清醒（1），其余行保持不变。 */
private fun normalizeDaytimeShortSleepFalsePositive(
    rows: List<DailyHealthDataEntity>,
    zoneId: ZoneId = ZoneId.systemDefault(),
): List<DailyHealthDataEntity> {
    // Keeps each staged row's original index so that rewritten stages can be mapped back after
    // sorting by time; rows whose sleepType is null or 0 are neither tested nor changed.
    val stageIdx = rows
        .mapIndexed { i, r -> i to r }
        .filter { (_, r) -> (r.sleepType ?: 0) > 0 }
        .sortedBy { it.second.timestamp }
    if (stageIdx.size < 2) return rows

    val seq = stageIdx.map { (_, r) -> r.timestamp to (r.sleepType ?: 0) }
    val rres = normalizeDaytimeShortSleepStageSeries(seq, zoneId)
    // Only rows whose stage actually changes to 1 are copied; the returned list keeps the input
    // order.
    val toAwake = stageIdx.mapIndexed { k, (i, r) ->
        i to (rres[k] == 1 && (r.sleepType ?: 0) != 1)
    }.filter { it.second }.map { it.first }.toSet()

    if (toAwake.isEmpty()) return rows
    return rows.mapIndexed { i, row ->
        if (i in toAwake) row.copy(sleepType = 1) else row
    }
}

/** 起床时刻：优先夜间末次醒来且其后未再入睡；否则取晨间段内最后一个其后未再入睡的醒来点。 */
private fun resolveWakeUpMs(
    wakeAfterOnset: List<Long>,
    lastNightWake: Long?,
    nightWakeEnd: Long,
    morningEndMs: Long,
    inWindowForWake: List<DailyHealthDataEntity>,
    isSleep: (Int) -> Boolean,
): Long? {
    if (wakeAfterOnset.isEmpty()) return null
    // The last wake inside the night bounds wins when no sleep row follows it before nightWakeEnd.
    if (lastNightWake != null &&
        !resumedSleepBefore(lastNightWake, nightWakeEnd, inWindowForWake, isSleep)
    ) {
        return lastNightWake
    }
    val morningWakes = wakeAfterOnset.filter { it in nightWakeEnd until morningEndMs }
    // Scanning latest first returns the latest morning wake that has no later sleep before
    // morningEndMs.
    for (i in morningWakes.indices.reversed()) {
        val w = morningWakes[i]
        if (!resumedSleepBefore(w, morningEndMs, inWindowForWake, isSleep)) {
            return w
        }
    }
    // If every candidate was followed by more sleep, the last wake after onset is still used.
    return wakeAfterOnset.lastOrNull()
}

/**
 * 末段仍在睡眠时：在其后的行中找睡眠转清醒的时刻作为起床时刻。
 */
private fun resolveWakeAfterLastSleepInGap(
    allRows: List<DailyHealthDataEntity>,
    inWindowForWake: List<DailyHealthDataEntity>,
    gapEndMs: Long,
    isSleep: (Int) -> Boolean,
): Long? {
    // The wake is searched among all rows after the last sleep row of inWindowForWake and before
    // gapEndMs, which includes rows the worn filter had removed.
    val lastSleepIdx = inWindowForWake.indexOfLast { isSleep(it.sleepType ?: 0) }
    if (lastSleepIdx < 0) return null
    val anchorTs = inWindowForWake[lastSleepIdx].timestamp
    val afterRows = allRows
        .filter { it.timestamp > anchorTs && it.timestamp < gapEndMs }
        .filter { (it.sleepType ?: 0) > 0 }
        .sortedBy { it.timestamp }
    if (afterRows.isEmpty()) return null
    val gapSleep = sleepRowsWithinWornOrAll(afterRows, allRows).ifEmpty { afterRows }
    // Returns the first sleep-to-awake transition; if there is none, it returns the first awake
    // row, or null.
    for (i in 0 until gapSleep.lastIndex) {
        val a = gapSleep[i].sleepType ?: continue
        val b = gapSleep[i + 1].sleepType ?: continue
        if (isSleep(a) && b == 1) return gapSleep[i + 1].timestamp
    }
    return gapSleep.firstOrNull { it.sleepType == 1 }?.timestamp
}

fun formatSleepLocalHm(epochMs: Long, zoneId: ZoneId = ZoneId.systemDefault()): String {
    val t = Instant.ofEpochMilli(epochMs).atZone(zoneId).toLocalTime()
    return t.format(sleepHmFormatter)
}

private val sleepHmFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * 由覆盖窗口内原始睡眠行计算「上床 / 起床 / 醒后再眠次数」。
 */
fun computeSleepMorningMetaFromRows(
    rows: List<DailyHealthDataEntity>,
    windowStartMs: Long,
    windowEndMs: Long,
): SleepMorningWindowMeta {
    val zone = ZoneId.systemDefault()
    // Daytime naps are rewritten before any filtering, so every later step sees them as awake.
    val normalized = normalizeDaytimeShortSleepFalsePositive(rows, zone)
    // For a window ending at 18:00, morningEndMs is 12:00 that day and the night-wake bounds run
    // from 23:00 the previous day to 07:00.
    val morningEndMs = SleepStatisticsWindow.morningRiseBoundForWindowEnd(windowEndMs)
    val rawInWindow = normalized
        .filter { it.timestamp >= windowStartMs && it.timestamp < windowEndMs }
        .filter { (it.sleepType ?: 0) > 0 }
        .sortedBy { it.timestamp }
    // inWindow serves only the empty check and the last onset fallback; wake detection uses
    // inMorning, which stops at morningEndMs.
    val inWindow = sleepRowsWithinWornOrAll(rawInWindow, normalized)
    val inMorning = sleepRowsWithinWornOrAll(
        normalized
            .filter { it.timestamp >= windowStartMs && it.timestamp < morningEndMs }
            .filter { (it.sleepType ?: 0) > 0 }
            .sortedBy { it.timestamp },
        normalized,
    )
    if (inWindow.isEmpty()) {
        return SleepMorningWindowMeta(windowStartMs = windowStartMs, windowEndMs = windowEndMs)
    }

    fun isSleep(t: Int) = isSleepStageType(t)

    // Capping the anchor at windowEndMs makes a past window use the main night that ends on its
    // own last day.
    val mainNightFact = resolveMainNightSleepOnsetMs(
        normalized,
        minOf(windowEndMs, mainNightReferenceAnchorMs()),
    )

    // Onset falls back from the main-night session start, to the first raw stage row in the
    // window, and then to the first worn sleep row.
    val onsetMs = mainNightFact
        ?: firstSleepStageOnsetMs(rawInWindow, normalized)
        ?: inWindow.firstOrNull { it.sleepType?.let { t -> isSleep(t) } == true }?.timestamp
    val (nightWakeStart, nightWakeEnd) = SleepStatisticsWindow.nightWakeBoundsForWindowEnd(windowEndMs)
    val gapEndMs = morningEndMs
    /**
     * 夜间「醒后再眠」只统计 [nightWakeStart, nightWakeEnd) 内的醒来；
     * 之后的晨间接续 [nightWakeEnd, gapEndMs) 不计入再眠次数，仅用于确定起床时刻。
     */
    val lastInMorning = inMorning.lastOrNull()
    val endedAsleepMorning = lastInMorning?.sleepType?.let { isSleep(it) } == true
    val wakeStarts = ArrayList<Long>()
    val morningWakeTs = ArrayList<Long>()
    for (i in 0 until inMorning.lastIndex) {
        val a = inMorning[i].sleepType ?: continue
        val b = inMorning[i + 1].sleepType ?: continue
        // Each sleep-to-awake transition is a wake at the awake row; it counts as a night wake
        // only inside [nightWakeStart, nightWakeEnd), and as a wake-up candidate only after onset.
        if (isSleep(a) && b == 1) {
            val ws = inMorning[i + 1].timestamp
            if (ws in nightWakeStart until nightWakeEnd) wakeStarts.add(ws)
            if (onsetMs != null && ws > onsetMs) morningWakeTs.add(ws)
        }
    }
    val morningWakeCount = wakeStarts.size
    val lastNightWake = wakeStarts.lastOrNull()
    // Example: night wakes at 02:00 and 05:30, with no sleep after 05:30 before 07:00, give 1,
    // because 05:30 is taken as the final rise; if sleep resumed after 05:30, both wakes count.
    val midWakeCount = if (lastNightWake != null &&
        resumedSleepBefore(lastNightWake, nightWakeEnd, inMorning, ::isSleep)
    ) {
        morningWakeCount
    } else {
        (morningWakeCount - 1).coerceAtLeast(0)
    }

    // With no wake after onset, a morning that still ends in sleep looks for its wake beyond the
    // filtered rows; otherwise the wake time stays null.
    val wakeUpMs = when {
        morningWakeTs.isNotEmpty() ->
            resolveWakeUpMs(morningWakeTs, lastNightWake, nightWakeEnd, gapEndMs, inMorning, ::isSleep)
        endedAsleepMorning -> resolveWakeAfterLastSleepInGap(normalized, inMorning, gapEndMs, ::isSleep)
        else -> null
    }

    return SleepMorningWindowMeta(
        windowStartMs = windowStartMs,
        windowEndMs = windowEndMs,
        sleepOnsetMs = onsetMs,
        wakeUpMs = wakeUpMs,
        wakeTransitionsAfterSleep = midWakeCount,
    )
}

/**
 * 汇总窗口内各睡眠分期毫秒（相邻样本间隔封顶 20 分钟）。
 */
fun aggregateSleepNightFromRows(
    rows: List<DailyHealthDataEntity>,
    windowStartMs: Long,
    windowEndMs: Long,
): SleepNightStatistics? {
    val inWindow = rows
        .filter { it.timestamp >= windowStartMs && it.timestamp < windowEndMs }
        .filter { (it.sleepType ?: 0) > 0 }
        .sortedBy { it.timestamp }
    val sleepForSum = sleepRowsWithinWornOrAll(inWindow, rows)
    // At least two rows are needed because each duration is the gap to the next row; the last row
    // adds nothing.
    if (sleepForSum.size < 2) return null

    var light = 0L
    var tFake = 0L
    var tDeep = 0L
    var rem = 0L
    for (i in 0 until sleepForSum.lastIndex) {
        val a = sleepForSum[i]
        val b = sleepForSum[i + 1]
        val end = b.timestamp
        var segMs = end - a.timestamp
        if (segMs <= 0) continue
        // Example: a stage 3 row at 01:00 followed by one at 01:50 adds only 20 min to tDeep.
        if (segMs > 1_200_000L) {
            segMs = 1_200_000L
        }
        // Stage 1 time builds up in light and is reported as awakeMs; stage 2 time builds up in
        // tFake and is reported as lightMs; any other code adds nothing.
        when (a.sleepType) {
            1 -> light += segMs
            2 -> tFake += segMs
            3 -> tDeep += segMs
            4 -> rem += segMs
            else -> {}
        }
    }
    // Stage 1 (awake) time goes only into awakeMs; asleepMs is stages 2–4.
    val asleepMs = tFake + tDeep + rem
    // Returns null when no stage 1–4 time was counted, for example when timestamps are duplicated
    // or only other codes appear.
    if (asleepMs <= 0L && light <= 0L) return null
    return SleepNightStatistics(
        windowStartMs = windowStartMs,
        windowEndMs = windowEndMs,
        actualSleepMs = asleepMs,
        awakeMs = light,
        lightMs = tFake,
        deepMs = tDeep,
        remMs = rem,
    )
}

/** 中文分钟 → 「x小时y分」或「y分钟」 */
fun formatSleepDurationMs(ms: Long): String {
    // Minutes are floored and negative values clamp to 0: 5,400,000 ms gives 1小时30分, and 3,599,999
    // ms gives 59分钟.
    val totalM = (ms / 60_000L).toInt().coerceAtLeast(0)
    val h = totalM / 60
    val m = totalM % 60
    return if (h > 0) "${h}小时${m}分" else "${m}分钟"
}

/** 简短时长格式：整小时省略分钟 */
fun formatSleepMinutesShort(ms: Long): String {
    val m = (ms / 60_000L).toInt().coerceAtLeast(0)
    // Example: 120 min gives 2小时, and 125 min gives 2小时5分.
    return if (m >= 60) {
        val h = m / 60
        val r = m % 60
        if (r == 0) "${h}小时" else "${h}小时${r}分"
    } else {
        "${m}分钟"
    }
}

/**
 * 计算给定参考锚点下的「主夜宽窗口」端点：[broadStart, broadEnd]（前日 18:00 – 当日 14:00）。
 */
fun mainNightBroadWindowMs(anchorNowMs: Long = mainNightReferenceAnchorMs()): Pair<Long, Long> {
    // Two separate calendars give 18:00 on the previous day (09:00 minus 15 h) and 14:00 on the
    // anchor's day, the same broad window that buildMainNightSleepContext uses.
    val broadStart = Calendar.getInstance().apply {
        timeInMillis = anchorNowMs
        set(Calendar.HOUR_OF_DAY, 9)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis - 15 * 3_600_000L

    // 当日 14:00
    val broadEndCal = Calendar.getInstance().apply {
        timeInMillis = anchorNowMs
        set(Calendar.HOUR_OF_DAY, 14)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    return broadStart to broadEndCal.timeInMillis
}

/**
 * 由 onset / wake 小时数直接算时辰覆盖（不需要原始 DB 行集）。
 *
 * 跨天时段需 +24h 再比较。
 */
fun computeSleepShichenCoverageFromOnsetWake(
    sleepOnsetLocalHour: Double,
    wakeUpLocalHour: Double,
): List<SleepShichenCoverage> {
    data class HourDef(val code: String, val name: String, val label: String, val meridian: String, val startH: Int, val spanH: Int, val coverMin: Int)
    val specs = listOf(
        // 时辰与经络对应（子午流注）
        HourDef("hai", "亥时", "睡前归整", "三焦经", 21, 2, 30),
        HourDef("zi", "子时", "子时已睡", "胆经", 23, 2, 60),
        HourDef("chou", "丑时", "肝经收藏", "肝经", 1, 2, 90),
        HourDef("yin", "寅时", "肺气宣降", "肺经", 3, 2, 90),
        HourDef("mao", "卯时", "晨起启动", "大肠经", 5, 2, 30),
        HourDef("chen", "辰时", "胃气启动", "胃经", 7, 2, 30),
        // 虚拟：核心前半夜（23-03）+ 深夜修复段（01-05）
        HourDef("core_night", "核心前半夜", "核心修复", "胆/肝经", 23, 4, 180),
        HourDef("deep_night", "深夜修复段", "深夜连续", "肝/肺经", 1, 4, 180),
    )
    var onset = sleepOnsetLocalHour
    var wake = wakeUpLocalHour
    // Hours before 18 move up by 24, putting the night on one 18–42 axis; a wake time still not
    // after onset gains another 24.
    if (onset < 18.0) onset += 24.0
    if (wake < 18.0) wake += 24.0
    if (wake <= onset) wake += 24.0
    return specs.map { spec ->
        val shichenStart = if (spec.startH < 18) spec.startH.toDouble() + 24.0 else spec.startH.toDouble()
        val shichenEnd = shichenStart + spec.spanH
        val overlapStart = maxOf(onset, shichenStart)
        val overlapEnd = minOf(wake, shichenEnd)
        // Example: onset 23.5 and wake 6.25 become 23.5 and 30.25; 子时 (23–25) overlaps 1.5 h, or
        // 90 min, which meets its 60-minute threshold, while 辰时 (31–33) gets 0.
        val min = ((overlapEnd - overlapStart).coerceAtLeast(0.0) * 60.0).toInt()
        val covered = min >= spec.coverMin
        SleepShichenCoverage(spec.code, spec.code, spec.name, spec.label, spec.meridian, covered, min)
    }
}

/**
 * 计算各时辰在主夜睡眠期内实测覆盖情况（纯 local，无 AI）。
 *
 * 亥至辰时固定列出；前夜酉、戌时与日间巳至申时按实际睡眠补入；
 * 另含核心前半夜与深夜修复段两个虚拟段。覆盖满 20 分钟记为已覆盖。
 */
fun computeSleepShichenCoverageLocal(
    rows: List<DailyHealthDataEntity>,
    nowMs: Long = mainNightReferenceAnchorMs(),
): List<SleepShichenCoverage> {
    val todayCal = Calendar.getInstance().apply {
        timeInMillis = nowMs
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    val todayStart = todayCal.timeInMillis
    val H = 3_600_000L
    // An anchor before 04:00 is the previous day at the same clock time, and that night has ended:
    // its periods are read up to 17:00, the end of 申时, not cut off at the clock time.
    val endMs = if (nowMs < todayStart + MAIN_NIGHT_EARLY_MORNING_CUTOFF_HOUR * H) todayStart + 17 * H else nowMs

    data class Def(val code: String, val name: String, val label: String, val meridian: String, val start: Long, val end: Long)

    // 主夜时辰：亥至辰
    val defs = mutableListOf(
        Def("hai", "亥时", "三焦经活跃时", "三焦经", todayStart - 3 * H, todayStart - 1 * H), // 21:00–23:00
        Def("zi", "子时", "胆经最旺时", "胆经", todayStart - 1 * H, todayStart + 1 * H), // 23:00–01:00
        Def("chou", "丑时", "肝经疏泄时", "肝经", todayStart + 1 * H, todayStart + 3 * H), // 01:00–03:00
        Def("yin", "寅时", "肺经开合时", "肺经", todayStart + 3 * H, todayStart + 5 * H), // 03:00–05:00
        Def("mao", "卯时", "大肠经通降时", "大肠经", todayStart + 5 * H, todayStart + 7 * H), // 05:00–07:00
        Def("chen", "辰时", "胃经纳运时", "胃经", todayStart + 7 * H, todayStart + 9 * H), // 07:00–09:00
    )
    // 前夜时辰：最早睡眠早于其结束时补在最前
    val prevDefs = listOf(
        Def("you_prev", "酉时", "肾经归藏时", "肾经", todayStart - 7 * H, todayStart - 5 * H), // 17:00–19:00
        Def("xu_prev", "戌时", "心包经安神时", "心包经", todayStart - 5 * H, todayStart - 3 * H), // 19:00–21:00
    )
    // 虚拟夜段：核心前半夜 23:00–03:00，深夜修复段 01:00–05:00
    val hasPrevZi = Def("core_night", "核心前半夜", "深度修复窗口", "胆/肝经", todayStart - 1 * H, todayStart + 3 * H)
    val hasPrevChou = Def("deep_night", "深夜修复段", "肝肺交接修复", "肝/肺经", todayStart + 1 * H, todayStart + 5 * H)

    // 日间时辰：09:00–17:00
    val dayShichen = listOf(
        Def("si", "巳时", "脾经运化时", "脾经", todayStart + 9 * H, todayStart + 11 * H),
        Def("wu", "午时", "心经当令时", "心经", todayStart + 11 * H, todayStart + 13 * H),
        Def("wei", "未时", "小肠运化时", "小肠经", todayStart + 13 * H, todayStart + 15 * H),
        Def("shen", "申时", "膀胱经排浊时", "膀胱经", todayStart + 15 * H, todayStart + 17 * H),
    )

    val bounds = mainNightSleepBoundsFromRows(rows, nowMs)
    val haiStart = todayStart - 3 * H
    // Rows are read from the earlier of the main-night onset and 21:00 the previous evening, up to
    // endMs.
    val queryStart = bounds?.let { minOf(it.first, haiStart) } ?: haiStart
    // Example: a main night starting at 20:30 widens the query to start at 20:30; with no bounds
    // it starts at 21:00 on the previous day.
    val windowRows = rows.filter { it.timestamp in queryStart..endMs }
        .sortedBy { it.timestamp }
    if (windowRows.isEmpty()) return emptyList()

    fun isSleepForCoverage(t: Int?): Boolean = t == 2 || t == 3 || t == 4

    val sleepTimes = windowRows.filter { isSleepForCoverage(it.sleepType) }.map { it.timestamp }
    val firstSleep = sleepTimes.minOrNull()
    val lastSleep = sleepTimes.maxOrNull()
    if (firstSleep != null && lastSleep != null) {
        // Iterating in reverse while inserting at the front keeps 酉 before 戌, both ahead of 亥;
        // each is added only if the first sleep row comes before its end.
        for (def in prevDefs.reversed()) {
            if (firstSleep < def.end) defs.add(0, def)
        }
        for (def in dayShichen) {
            // dayShichen is in start order, so the first window starting at or after endMs ends
            // the scan.
            if (def.start >= endMs) break
            val windowConflict = listOf(hasPrevZi, hasPrevChou).any { def.start < it.end && def.end > it.start }
            // A day period is added when sleep rows span into it, meaning the last sleep comes
            // after its start and the first sleep comes before its end.
            if (!windowConflict && lastSleep > def.start && firstSleep < def.end) defs.add(def)
        }
    }
    // The two four-hour virtual periods always come last.
    val allNight = defs + listOf(hasPrevZi, hasPrevChou)

    val segDurCapMs = 20 * 60_000L
    // Worn intervals come only from the queried rows; when there are none, every row counts as
    // worn.
    val worn = hrWornIntervals(windowRows)
    fun isWornAt(ts: Long): Boolean =
        worn.isEmpty() || worn.any { (ws, we) -> ts in ws..we }
    // 主夜边界内的睡眠行
    val sleepRows = windowRows.filter {
        (it.sleepType ?: 0) > 0 &&
            (bounds == null || (it.timestamp >= bounds.first && it.timestamp < bounds.second))
    }
    // Each sleep row covers up to 20 min toward the next row, and that span is then cut to the
    // period and the main-night bounds. Example: stage 3 at 00:50 with the next row at 01:30
    // covers 00:50–01:10, giving 10 min to 子时 and 10 min to 丑时.
    fun sleepMinutesIn(start: Long, end: Long): Int {
        val lo = maxOf(start, bounds?.first ?: start)
        val hi = minOf(end, bounds?.second ?: end)
        if (lo >= hi) return 0
        var totalMsInWindow = 0L
        // The last row has no successor and adds nothing; awake rows and unworn rows add nothing
        // themselves but still end the previous segment.
        for (idx in 0 until sleepRows.size - 1) {
            val a = sleepRows[idx]
            if (!isSleepForCoverage(a.sleepType) || !isWornAt(a.timestamp)) continue
            val b = sleepRows[idx + 1]
            val segEnd = minOf(b.timestamp, a.timestamp + segDurCapMs.coerceAtMost(b.timestamp - a.timestamp))
            // 单段时长封顶后与时辰窗口求交
            val overlapEnd = minOf(segEnd, hi)
            val overlapStart = maxOf(a.timestamp, lo)
            val ol = overlapEnd - overlapStart
            if (ol > 0) totalMsInWindow += ol
        }
        return (totalMsInWindow / 60_000L).toInt()
    }

    return allNight.mapNotNull { def ->
        if (def.start > endMs) return@mapNotNull null
        val mins = sleepMinutesIn(def.start, def.end)
        SleepShichenCoverage(def.code, def.code, def.name, def.label, def.meridian, mins >= 20, mins)
    }
}

/** 睡眠分期：2、3、4。 */
private fun isSleepStageType(code: Int): Boolean = code == 2 || code == 3 || code == 4
