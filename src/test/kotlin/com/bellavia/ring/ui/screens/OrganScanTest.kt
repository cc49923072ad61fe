package com.bellavia.ring.ui.screens

import android.app.Application
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bellavia.ring.sdk.RingConnectionStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrganScanTest {

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun scanInsideCooldownIsRefusedWithMessage() {
        val lastScanTime = mutableStateOf(System.currentTimeMillis() - 30 * 60_000L)
        val cooldownMessage = mutableStateOf("")
        val showCooldownDialog = mutableStateOf(false)
        val showScanConfirmDialog = mutableStateOf(false)
        val button = TCMAnalysisItemContent(
            4 * 3_600_000L, mutableStateOf(RingConnectionStatus(isConnected = true)), mutableStateOf(false),
            lastScanTime, mutableStateOf(""), cooldownMessage, showCooldownDialog, mutableStateOf(false),
            showScanConfirmDialog
        )
        compose.setContent { LazyColumn { item { button(this) } } }

        compose.onNodeWithText("指环AI脏腑").performClick()

        assertEquals("每4小时可测量一次\n距下次可测量还需 3 小时 29 分钟", cooldownMessage.value)
        assertEquals(true, showCooldownDialog.value)
        assertFalse(showScanConfirmDialog.value)
    }
}
