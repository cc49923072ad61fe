package com.bellavia.ring.ml

import android.app.Application
import android.content.ContextWrapper
import android.content.res.Resources
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TFLiteInferenceTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun ppg(beats: Double, notch: Double) =
        FloatArray(300) { i -> (8_000_000 + 20_000 * sin(beats * i / 25) + notch * sin(2 * beats * i / 25)).toFloat() }

    private val mockScores = mapOf("心" to 0.35f, "肝" to 0.70f, "脾" to 0.60f, "肺" to 0.55f, "肾" to 0.70f)

    @Test
    fun modelScoresFollowTheSignal() {
        val inference = TFLiteInference(app).apply { initialize() }
        val a = inference.inference(ppg(1.2, 6_000.0)).organScores.getScoresMap()
        val b = inference.inference(ppg(2.0, 0.0)).organScores.getScoresMap()
        assertEquals(listOf("心", "肝", "脾", "肺", "肾"), a.keys.toList())
        assertNotEquals(mockScores, a)
        assertNotEquals(a, b)
    }

    @Test
    fun withoutModelFileFallsBackToMockResult() {
        val noModel = object : ContextWrapper(app) {
            override fun getAssets() = Resources.getSystem().assets
        }
        val inference = TFLiteInference(noModel).apply { initialize() }
        assertEquals(mockScores, inference.inference(ppg(1.2, 6_000.0)).organScores.getScoresMap())
    }
}
