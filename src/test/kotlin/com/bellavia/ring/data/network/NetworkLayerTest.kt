package com.bellavia.ring.data.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.bellavia.ring.testutil.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class NetworkLayerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun startStandIn() {
        BackendStandIn.start()
    }

    /**
     * Asserts both the send and the login succeed, then returns the token AuthManager stored; the
     * !! fails the test if none was saved.
     */
    private suspend fun login(phone: String): String {
        assertTrue(AuthManager.sendSmsCode(phone).isSuccess())
        val code = BackendStandIn.lastSmsCode(phone)!!
        assertTrue(AuthManager.loginByCode(context, phone, code).isSuccess())
        return AuthManager.getToken(context)!!
    }

    @Test
    fun smsLoginStoresTokenThatUserMeAccepts() = runBlocking {
        val token = login("13900030001")
        val me = BackendApiClient.get("/api/user/me", token = token)
        // Code 0 is success; the user id returned must match the one AuthManager saved at login.
        assertEquals(0, me.code)
        assertEquals(AuthManager.getUserId(context), (me.data as Map<*, *>)["userId"])
    }

    @Test
    fun badTokenIsAuthError() = runBlocking {
        assertTrue(BackendApiClient.get("/api/user/me", token = "not-a-token").isAuthError())
    }

    @Test
    fun refusedConnectionGivesFailedResponse() = runBlocking {
        // Binds an ephemeral loopback port and closes it at once, so connections to that number
        // are refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val standIn = System.getProperty("bellavia.backend.url")
        System.setProperty("bellavia.backend.url", "http://127.0.0.1:$closedPort")
        try {
            val resp = CloudBaseClient.callFunction("cycle-manager", mapOf("action" to "list_cycles"))
            assertFalse(resp.isSuccess())
            // A refused connection gives a failed response with code -1 instead of throwing.
            assertEquals(-1, resp.code)
        } finally {
            System.setProperty("bellavia.backend.url", standIn)
        }
    }

    @Test
    fun cycleIsStoredAndReadBack() = runBlocking {
        login("13900030002")
        // The repository finds the session saved by login on this context.
        val repo = CycleRepository(context)
        assertTrue(repo.addCycle(startDate = "2026-11-20", periodLen = 5).isSuccess())
        val list = repo.listCycles().data as Map<*, *>
        val cycle = (list["list"] as List<*>).single() as Map<*, *>
        assertEquals("2026-11-20", cycle["startDate"])
        // periodLen is read back as 5.0, not 5: numbers arrive in the parsed map as doubles.
        assertEquals(5.0, cycle["periodLen"])
    }
}
