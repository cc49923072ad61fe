/*
 * Checks CycleCalculator's phase and date predictions from a profile's last period, and how
 * effectiveProfile derives a profile from one month's logged days.
 */
package com.bellavia.ring.data

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CycleCalculatorTest {

    @Test
    fun predictsFromLastPeriod() {
        val last = LocalDate.now().minusDays(20)
        val profile = UserProfile(lastPeriodDate = last, periodLength = 5, cycleLength = 28)

        val info = CycleCalculator.getCurrentCycleInfo(profile)
        // Twenty days after the start is cycle day 21, since the start counts as day 1; the next
        // period at +28 leaves 28 − 20 = 8 days; ovulation is expected at +14.
        assertEquals(CyclePhaseType.LUTEAL, info.phase)
        assertEquals(21, info.cycleDay)
        assertEquals(last.plusDays(28), info.nextPeriodDate)
        assertEquals(8, info.daysUntilNextPeriod)
        assertEquals(last.plusDays(14), info.ovulationDate)

        // With periodLength 5, offsets 0 to 4 are menstrual and offset 5 is the first follicular
        // day.
        assertEquals(CyclePhaseType.MENSTRUAL, CycleCalculator.getPhaseForDate(last.plusDays(4), profile))
        assertEquals(CyclePhaseType.FOLLICULAR, CycleCalculator.getPhaseForDate(last.plusDays(5), profile))
        assertEquals(CyclePhaseType.PREDICTED_OVULATION, CycleCalculator.getPhaseForDate(last.plusDays(14), profile))
        // 下一周期第一天重新进入经期
        assertEquals(CyclePhaseType.MENSTRUAL, CycleCalculator.getPhaseForDate(last.plusDays(28), profile))
    }

    @Test
    fun periodLogTakesTheLatestRunOfLoggedDays() {
        val profile = UserProfile(lastPeriodDate = LocalDate.of(2026, 3, 20), periodLength = 5, cycleLength = 28)

        // Logged days 3–5 and 20–22 of March 2026 form two runs; the later run sets lastPeriodDate
        // to 20 March and periodLength to its 3 days, replacing the profile's 5.
        val effective = CycleCalculator.effectiveProfile(2026, 3, profile, setOf(3, 4, 5, 20, 21, 22))
        assertEquals(LocalDate.of(2026, 3, 20), effective.lastPeriodDate)
        assertEquals(3, effective.periodLength)
    }
}
