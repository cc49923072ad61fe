/*
 * Turns ring heart-rate measurement callbacks into a single completion of a shared
 * CompletableDeferred for organ diagnosis. onResult stores vitals in Ref holders shared with the
 * caller. onSuccess finishes the PPG window and then either starts background inference through
 * the SDK or fails for lack of a valid window. onError and onStop detach the waveform listener,
 * then fail the result and close the model. Each terminal path checks isCompleted, so the first
 * outcome wins and later callbacks do nothing.
 */
package com.bellavia.ring.sdk

import android.util.Log
import com.bellavia.ring.HeartRateMeasurementCallbacks
import com.bellavia.ring.ml.OrganDiagnosisWithVitals
import com.bellavia.ring.ml.PPGWindowManager
import com.bellavia.ring.ml.TFLiteInference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class OrganDiagnosisCallback(
    private val onProgress: (Int) -> Unit,
    private val lastHeartRate: Ref.IntRef,
    private val lastHrv: Ref.IntRef,
    private val lastStress: Ref.IntRef,
    private val lastTempRaw: Ref.IntRef,
    private val waveformPacketCount: Ref.IntRef,
    private val sdk: RingSDK,
    private val resultDeferred: CompletableDeferred<Result<OrganDiagnosisWithVitals>>,
    private val inference: TFLiteInference,
    private val windowManager: PPGWindowManager
) : HeartRateMeasurementCallbacks {

    // Set once onSuccess hands the model to the background inference.
    @Volatile
    private var inferenceStarted = false

    override fun onProgress(percent: Int) {
        Log.d(TAG, "performOrganDiagnosis.onProgress: ${percent}%")
        onProgress.invoke(percent)
    }

    override fun onResult(heartRate: Int, hrv: Int, stress: Int, tempRaw: Int) {
        // 暂存 vitals，等 onSuccess 后做推理
        lastHeartRate.element = heartRate
        // These values are read only later, when the inference lambda builds the final result, so
        // a measurement that ends without onResult uses whatever the refs already held.
        lastHrv.element = hrv
        lastStress.element = stress
        lastTempRaw.element = tempRaw
        Log.d(TAG, "performOrganDiagnosis.onResult: HR=$heartRate HRV=$hrv stress=$stress")
    }

    override fun onResultWithOxygen(heartRate: Int, bloodOxygen: Int) {}

    override fun onError(code: Int) {
        Log.e(TAG, "performOrganDiagnosis.onError: code=$code packets=${waveformPacketCount.element}")
        // 清理监听器
        sdk.ppgWaveformListener = null
        if (!resultDeferred.isCompleted) {
            resultDeferred.complete(Result.failure(Exception("测量错误: $code")))
            inference.close()
        }
    }

    override fun onSuccess() {
        Log.d(TAG, "performOrganDiagnosis.onSuccess: 测量成功完成 packets=${waveformPacketCount.element}")
        // 清理波形监听器（测量已结束，不再需要接收波形）
        sdk.ppgWaveformListener = null
        windowManager.forceFinish()
        if (!resultDeferred.isCompleted) {
            val validWindow = windowManager.getValidWindow()
            if (validWindow != null) {
                Log.d(TAG, "performOrganDiagnosis: onSuccess合格窗口推理 window=${validWindow.size}pts")
                // 在 IO 线程运行推理
                inferenceStarted = true
                // A new IO-dispatcher scope keeps inference off the callback thread, and the
                // launched job is not tied to any caller lifecycle.
                CoroutineScope(Dispatchers.IO).launch {
                    sdk.performOrganDiagnosisOnSuccess(inference, validWindow, resultDeferred) {
                        OrganDiagnosisWithVitals(it, lastHeartRate.element, lastHrv.element, lastStress.element, lastTempRaw.element)
                    }
                }
            } else {
                Log.w(TAG, "performOrganDiagnosis: PPG质量不足，无合格窗口 packets=${waveformPacketCount.element}")
                // Without a valid window no inference runs, so the model is closed here and the
                // caller receives the failure.
                resultDeferred.complete(Result.failure(Exception("PPG信号质量不足，请重新测量")))
                inference.close()
            }
        }
    }

    override fun onStop() {
        Log.w(TAG, "performOrganDiagnosis.onStop: 测量停止 packets=${waveformPacketCount.element}")
        // 清理监听器
        sdk.ppgWaveformListener = null
        windowManager.forceFinish()
        // Checking inferenceStarted means an onStop that follows a successful onSuccess leaves
        // completion to the background inference.
        if (!resultDeferred.isCompleted && !inferenceStarted) {
            resultDeferred.complete(Result.failure(Exception("测量已停止")))
            inference.close()
        }
    }

    private companion object {
        private const val TAG = "RingSDK"
    }
}
