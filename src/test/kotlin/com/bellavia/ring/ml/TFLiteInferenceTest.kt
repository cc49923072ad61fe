/*
 * Checks that TFLiteInference, built on a context whose assets are the system's rather than the
 * app's, throws IllegalStateException from inference instead of returning a result.
 */
package com.bellavia.ring.ml

import android.app.Application
import android.content.ContextWrapper
import android.content.res.Resources
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TFLiteInferenceTest {

    @Test
    fun withoutModelFileInferenceFailsInsteadOfAMockResult() {
        val noModel = object : ContextWrapper(ApplicationProvider.getApplicationContext()) {
            // Resources.getSystem().assets holds only framework assets, so no model file of the
            // app can be opened through this context.
            override fun getAssets() = Resources.getSystem().assets
        }
        val inference = TFLiteInference(noModel).apply { initialize() }
        val ppg = FloatArray(300) { i -> (8_000_000 + 20_000 * sin(i / 20.0)).toFloat() }
        assertThrows(IllegalStateException::class.java) { inference.inference(ppg) }
    }
}
