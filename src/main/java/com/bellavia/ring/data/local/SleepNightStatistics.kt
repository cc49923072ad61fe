package com.bellavia.ring.data.local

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
      return if (total > 0L) actualSleepMs.toFloat() / total else null
    }
}
