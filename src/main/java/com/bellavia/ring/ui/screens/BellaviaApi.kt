/*
 * Posts the profile fields to /api/user/profile with the given access token and throws when the
 * response is not a success.
 */
package com.bellavia.ring.ui.screens

import com.bellavia.ring.data.network.BackendApiClient
import java.time.LocalDate

/**
 * 资料保存接口：写入 /api/user/profile，失败时抛出异常（调用方以 runCatching 判断成败）。
 */
internal object BellaviaApi {
    suspend fun saveProfile(
        accessToken: String,
        birthYear: Int,
        lastPeriodDate: LocalDate,
        periodLength: Int,
        cycleLength: Int,
        pregnantPossible: Boolean,
    ) {
        // periodLength and cycleLength are sent as avgPeriodLen and avgCycleLen, and the date as
        // LocalDate.toString(), i.e. yyyy-MM-dd.
        val resp = BackendApiClient.post(
            "/api/user/profile",
            mapOf(
                "birthYear" to birthYear,
                "lastPeriodDate" to lastPeriodDate.toString(),
                "avgPeriodLen" to periodLength,
                "avgCycleLen" to cycleLength,
                "pregnantPossible" to pregnantPossible,
            ),
            accessToken,
        )
        // check throws IllegalStateException carrying the server's message.
        check(resp.isSuccess()) { resp.message }
    }
}
