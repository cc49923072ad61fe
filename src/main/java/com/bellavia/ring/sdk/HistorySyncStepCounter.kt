/*
 * Waits three seconds, then asks the ring to count steps only if it is connected and not charging,
 * and ignores any exception the call throws.
 */
package com.bellavia.ring.sdk

import com.lm.sdk.LmAPI
import kotlinx.coroutines.delay

internal class HistorySyncStepCounter(
    private val sdk: RingSDK
) {
/**
 * 历史同步步数补调：
 * 延迟 3 秒后调用 LmAPI.STEP_COUNTING()。
 * 条件：设备已连接且未充电。
 */
suspend operator fun invoke() {
    delay(3000)
    if (sdk.bluetoothManager.isConnected() && !sdk.bluetoothManager.isRingCharging()) {
        try {
            LmAPI.STEP_COUNTING()
        } catch (e: Exception) {
        }
    }
}
}
