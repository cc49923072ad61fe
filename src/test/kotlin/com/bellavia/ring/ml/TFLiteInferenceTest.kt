package com.bellavia.ring.ml

import android.app.Application
import android.content.ContextWrapper
import android.content.res.Resources
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TFLiteInferenceTest {

    @Test
    fun withoutModelFileFallsBackToMockResult() {
        val noModel = object : ContextWrapper(ApplicationProvider.getApplicationContext()) {
            override fun getAssets() = Resources.getSystem().assets
        }
        val inference = TFLiteInference(noModel).apply { initialize() }
        val ppg = FloatArray(300) { i -> (8_000_000 + 20_000 * sin(i / 20.0)).toFloat() }
        assertEquals(
            mapOf("心" to 0.35f, "肝" to 0.70f, "脾" to 0.60f, "肺" to 0.55f, "肾" to 0.70f),
            inference.inference(ppg).organScores.getScoresMap()
        )
    }
}
