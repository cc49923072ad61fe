/*
 * Builds local-time bounds by pinning fields of a Calendar set to a given instant. From an anchor
 * it builds an 18:00-to-18:00 statistics window. From a window end it builds the 23:00–07:00
 * night-wake range and a 12:00 morning limit on that end's day.
 */
package com.bellavia.ring.data.local

import java.util.Calendar

/**
 * 睡眠统计窗口（本地时间）：
 *
 * - 主夜：昨日 18:00 ~ 今日 18:00。
 * - 夜间：截止日前一日 23:00 ~ 截止日 07:00。
 * - 晨起：右边界为截止日 12:00。
 */
object SleepStatisticsWindow {

  /**
   * Example: an anchor of 10:00 on the 10th gives 18:00 on the 9th to 18:00 on the 10th; at 02:30
   * on the 10th the default anchor shifts to the 9th, giving the 8th to the 9th.
   */
  fun boundsForLocalNow(anchorNowMs: Long = mainNightReferenceAnchorMs()): Pair<Long, Long> {
    val endCal = Calendar.getInstance().apply {
      timeInMillis = anchorNowMs
      set(Calendar.HOUR_OF_DAY, 18)
      set(Calendar.MINUTE, 0)
      set(Calendar.SECOND, 0)
      set(Calendar.MILLISECOND, 0)
    }
    val endMs = endCal.timeInMillis
    // The same calendar is moved back a day only after endMs has been read.
    val startCal = endCal.apply { add(Calendar.DAY_OF_YEAR, -1) }
    return startCal.timeInMillis to endMs
  }

  fun nightWakeBoundsForWindowEnd(
    windowEndMs: Long,
  ): Pair<Long, Long> {
    // 终点取窗口终点所在日（截止日）的 07:00。
    val calEnd = Calendar.getInstance().apply {
      timeInMillis = windowEndMs
      set(Calendar.MINUTE, 0)
      set(Calendar.SECOND, 0)
      set(Calendar.MILLISECOND, 0)
      set(Calendar.HOUR_OF_DAY, 7)
    }
    val end = calEnd.timeInMillis
    // The same calendar is moved to 23:00 on the previous day after the end time has been read.
    val calStart = calEnd.apply {
      add(Calendar.DAY_OF_YEAR, -1)
      set(Calendar.HOUR_OF_DAY, 23)
    }
    val start = calStart.timeInMillis
    return start to end
  }

  /**
   * 晨起右边界：窗口终点所在日的 12:00。
   */
  fun morningRiseBoundForWindowEnd(
    windowEndMs: Long,
  ): Long {
    val cal = Calendar.getInstance().apply {
      timeInMillis = windowEndMs
      set(Calendar.MINUTE, 0)
      set(Calendar.SECOND, 0)
      set(Calendar.MILLISECOND, 0)
      set(Calendar.HOUR_OF_DAY, 12)
    }
    return cal.timeInMillis
  }
}
