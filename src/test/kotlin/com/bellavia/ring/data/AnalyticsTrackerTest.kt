package com.bellavia.ring.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.bellavia.ring.data.network.AuthManager
import com.bellavia.ring.testutil.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTrackerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun trackedEventReachesTheStandIn() = runBlocking {
        BackendStandIn.start()
        val phone = "13800000403"
        AuthManager.sendSmsCode(phone)
        AuthManager.loginByCode(app, phone, BackendStandIn.lastSmsCode(phone)!!)
        AnalyticsTracker.init(app, AuthManager.getToken(app), "1.6.6")
        // eventData deliberately claims platform iOS so the assertion below can see it replaced.
        AnalyticsTracker.track("tab_click", screen = "main", action = "wellness", eventData = mapOf("platform" to "iOS"))

        var events: List<*> = emptyList<Any>()
        // Polls up to 50 times, 100 ms apart (about 5 s), since delivery is not immediate;
        // sleeping stops once any event arrives, and single then requires exactly one.
        repeat(50) { if (events.isEmpty()) { Thread.sleep(100); events = BackendStandIn.userState(phone)?.get("events") as? List<*> ?: emptyList<Any>() } }
        val event = events.single() as Map<*, *>
        assertEquals(listOf("tab_click", "main", "wellness", "1.6.6"), listOf(event["eventType"], event["screen"], event["action"], event["appVersion"]))
        // The iOS value sent in eventData arrives as Android, so the tracker overwrites that key.
        assertEquals("Android", (event["eventData"] as Map<*, *>)["platform"])
    }
}
