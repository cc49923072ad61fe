package com.bellavia.ring.data.network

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
    @Before
    fun startStandIn() {
        BackendStandIn.start()
    }

    @Test
    fun badTokenIsAuthError() = runBlocking {
        assertTrue(BackendApiClient.get("/api/user/me", token = "not-a-token").isAuthError())
    }

    @Test
    fun refusedConnectionGivesFailedResponse() = runBlocking {
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val standIn = System.getProperty("bellavia.backend.url")
        System.setProperty("bellavia.backend.url", "http://127.0.0.1:$closedPort")
        try {
            val resp = CloudBaseClient.callFunction("cycle-manager", mapOf("action" to "list_cycles"))
            assertFalse(resp.isSuccess())
            assertEquals(-1, resp.code)
        } finally {
            System.setProperty("bellavia.backend.url", standIn)
        }
    }
}
