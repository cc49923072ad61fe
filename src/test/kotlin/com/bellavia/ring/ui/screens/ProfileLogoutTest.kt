package com.bellavia.ring.ui.screens

import android.content.Context
import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bellavia.ring.MainActivity
import com.bellavia.ring.testutil.BackendStandIn
import com.bellavia.ring.testutil.signInByCode
import java.time.Duration
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * 退出登录 on the app's own dispatchers, as on a device: MainActivity through ActivityScenario with no compose test
 * rule (which would run the screen's launched coroutines at once); taps go through the semantics actions of the
 * app's compose views (the activity's and the dialog's).
 */
@OptIn(ExperimentalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
class ProfileLogoutTest {
    private val roots = mutableListOf<ViewRootForTest>()

    private fun nodes() = roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    // The main looper and real time move together: each poll lets 50 ms pass on both. Robolectric's windows have no
    // surface to draw on, so the layout that a device's draw pass does is done here.
    private fun waitUntil(what: String, done: () -> Boolean) {
        repeat(400) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            roots.forEach { it.measureAndLayoutForTest() }
            Thread.sleep(50)
        }
        fail(what)
    }

    private fun waitFor(text: String) = waitUntil("$text not shown") { nodes().any { text in it.texts() } }

    private fun tap(text: String) {
        waitFor(text)
        nodes().last { text in it.texts() && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
    }

    @Test
    fun logoutEndsTheSessionAndARestartShowsLogin() {
        BackendStandIn.start()
        signInByCode(ApplicationProvider.getApplicationContext(), "13900000802", mapOf("birthYear" to 1990, "nickname" to "月儿"))
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        val recovery = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("qzr_recovery_prefs", Context.MODE_PRIVATE)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        try {
            // The start's history recovery marks itself done; the logout clears that mark for the next account.
            waitUntil("history recovery not done") { recovery.getBoolean("qzr_recovery_done", false) }
            listOf("养生录", "月儿", "退出登录", "确认退出").forEach(::tap)
            waitFor("验证码登录")
            waitUntil("history recovery mark kept") { !recovery.contains("qzr_recovery_done") }
            scenario.recreate()
            waitFor("验证码登录")
            assert(nodes().none { "健康录" in it.texts() })
        } finally {
            scenario.close()
            ViewRootForTest.onViewCreatedCallback = null
        }
    }
}
