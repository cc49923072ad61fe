/*
 * Sets up and drives the ring SDK from this activity, and skips all SDK work on an emulator.
 * onCreate takes the RingSDK held by RingHealthApplication, or creates and initializes it there.
 * It registers a RingResponseListener with LmAPI once per process and gives RingSDK two lambdas
 * that start heart-rate and blood-oxygen measurements through this activity. It then requests
 * permissions and tries to auto-connect. Each LmAPI listener callback is passed on to the matching
 * method of the app's callback interfaces. The lifecycle methods tell the SDK about background and
 * foreground changes and release the listener and the SDK only when the activity is finishing.
 */
package com.bellavia.ring

import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import com.lm.sdk.LmAPI
import com.lm.sdk.inter.IHeartListener
import com.lm.sdk.inter.IQ2Listener
import com.bellavia.ring.data.network.BuildConfigHelper
import com.bellavia.ring.sdk.RingPermissions
import com.bellavia.ring.sdk.RingSDK

class MainActivity : ComponentActivity() {

    companion object {
        private const val TAG = "MainActivity"
        /** 跟踪 WLS 监听器注册状态，避免重复注册 */
        private var cmdListenerInit = false
    }

    private var ringSDK: RingSDK? = null
    private var responseListener: RingResponseListener? = null

    /**
     * Registered as a field initializer, so it exists before the activity starts. The callback
     * ignores the result map and checks the permissions again, so a denial simply leaves the ring
     * unconnected.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        // 检查所有必要权限是否都已授予
        if (hasBluetoothPermissions()) {
            // 权限已授予，尝试自动连接已绑定设备
            ringSDK?.tryAutoConnectToBoundDevice()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 禁用SDK调试日志
        BuildConfigHelper.setDebug(false)
        // 模拟器环境跳过SDK初始化
        if (!isEmulator()) {
            // 从 Application 获取单例 SDK 实例；若 Application 中尚无实例则创建
            val app = application as? RingHealthApplication
            // If the application is not a RingHealthApplication, app is null and these safe calls
            // do nothing. ringSDK then stays null, and every later ringSDK?. call in this class
            // has no effect.
            if (app?.ringSDK == null) {
                app?.ringSDK = RingSDK(this@MainActivity)
                app?.ringSDK?.initialize()
            }
            ringSDK = app?.ringSDK

            // 仅在监听器尚未注册时注册 WLS 监听器，避免重复注册
            if (!cmdListenerInit) {
                // Only set on this path; a recreated instance that finds the flag already true
                // keeps responseListener null.
                responseListener = RingResponseListener(ringSDK)
                LmAPI.addWLSCmdListener(this@MainActivity, responseListener)
                cmdListenerInit = true
            }

            // ── GET_HEART_ROTA 在 Activity 上下文中调用 ──────────────
            ringSDK?.setMainThreadMeasurementStarter { listener, dur ->
                launchHeartRateMeasurement(listener, dur.toByte())
            }
            // ── GET_HEART_Q2 在 Activity 上下文中调用 ────────────────
            ringSDK?.setMainThreadBloodOxygenMeasurementStarter { listener, wf ->
                launchBloodOxygenMeasurement(listener, wf.toByte())
            }
            Log.d(TAG, "mainThreadMeasurementStarter registered")

            // 请求蓝牙权限并尝试连接
            requestBluetoothPermissions()
        }
        // Runs on emulators too, so the UI appears even without the SDK.
        enableEdgeToEdge()
        setContent {
            MainActivityUI()
        }
    }

    /** 通知 SDK 应用进入后台 */
    override fun onStop() {
        super.onStop()
        // 配置变化（如旋转）时不调用
        if (!isEmulator() && !isChangingConfigurations) {
            ringSDK?.markAppBackgrounded()
        }
    }

    /** 通知 SDK 应用回到前台 */
    override fun onResume() {
        super.onResume()
        if (!isEmulator()) {
            // 如果监听器在 onDestroy 中被移除，这里重新注册
            if (!cmdListenerInit) {
                if (responseListener == null) responseListener = RingResponseListener(ringSDK)
                LmAPI.addWLSCmdListener(this@MainActivity, responseListener!!)
                cmdListenerInit = true
            }
            // Before permission is granted this is skipped; auto-connect then comes from the
            // permission launcher callback instead.
            if (hasBluetoothPermissions()) {
                ringSDK?.onAppForegroundResume()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 清除测量启动器，防止泄漏
        ringSDK?.clearMainThreadMeasurementStarter()
        // 仅在 Activity 真正结束（isFinishing）时才清理资源，配置变化时保持连接
        if (isFinishing) {
            LmAPI.removeWLSCmdListener(this@MainActivity)
            cmdListenerInit = false
            ringSDK?.cleanup()
        }
    }

    /**
     * If ringSDK is null, for example on an emulator, nothing starts and the callbacks never fire.
     */
    fun startHeartRateMeasurement(callbacks: HeartRateMeasurementCallbacks) {
        ringSDK?.startHeartRateMeasurement(callbacks)
    }

    fun startBloodOxygenMeasurement(callbacks: BloodOxygenMeasurementCallbacks) {
        ringSDK?.startBloodOxygenMeasurement(callbacks)
    }

    /**
     * GET_HEART_ROTA — 在 **Activity 上下文** 中调用。
     * 已在 onCreate 中通过 mainThreadMeasurementStarter 注册。
     */
    private fun launchHeartRateMeasurement(callbacks: HeartRateMeasurementCallbacks, dur: Byte = 8) {
        try {
            Log.d(TAG, "▶ GET_HEART_ROTA called in Activity context duration=0x${dur.toString(16)} — thread=${Thread.currentThread().name}")
            LmAPI.GET_HEART_ROTA(1, dur, object : IHeartListener {

                override fun progress(progress: Int) {
                    Log.d(TAG, "  IHeartListener.progress($progress%)")
                    callbacks.onProgress(progress)
                }

                override fun waveformData(seq: Byte, number: Byte, d: String?) {
                    Log.d(TAG, "  IHeartListener.waveformData(seq=${seq.toInt()}, num=${number.toInt()}, len=${d?.length ?: 0})")
                    callbacks.onWaveformData(seq, number, d)
                }

                // RRI frames are dropped because HeartRateMeasurementCallbacks has no method for
                // them.
                override fun rriData(seq: Byte, number: Byte, d: String?) { /* RRI 暂不处理 */ }

                override fun resultData(heart: Int, hrv: Int, s: Int, temp: Int) {
                    Log.d(TAG, "✅ IHeartListener.resultData(HR=$heart, HRV=$hrv, stress=$s, temp=$temp)")
                    callbacks.onResult(heart, hrv, s, temp)
                }

                // Measurements that return heart rate with SpO2 instead of HRV and stress come
                // through here and go to onResultWithOxygen.
                override fun resultDataSHOUSHI(heart: Int, oxygen: Int) {
                    Log.d(TAG, "✅ IHeartListener.resultDataSHOUSHI(HR=$heart, spo2=$oxygen)")
                    callbacks.onResultWithOxygen(heart, oxygen)
                }

                override fun success() {
                    Log.d(TAG, "  IHeartListener.success()")
                    callbacks.onSuccess()
                }

                override fun error(state: Int) {
                    Log.w(TAG, "⚠️ IHeartListener.error(code=$state)")
                    callbacks.onError(state)
                }

                override fun stop() {
                    Log.d(TAG, "  IHeartListener.stop()")
                    callbacks.onStop()
                }
            })
            Log.d(TAG, "  GET_HEART_ROTA dispatched OK — waiting for callbacks...")
        } catch (e: Exception) {
            Log.e(TAG, "✗ GET_HEART_ROTA threw exception: ${e.message}")
            // -2 marks a synchronous failure of the GET_HEART_ROTA call itself, so no listener
            // callback will follow.
            callbacks.onError(-2)
        }
    }

    /**
     * GET_HEART_Q2 — 在 **Activity 上下文** 中调用。
     */
    private fun launchBloodOxygenMeasurement(callbacks: BloodOxygenMeasurementCallbacks, wf: Byte = 0) {
        try {
            Log.d(TAG, "▶ GET_HEART_Q2 called in Activity context waveForm=0x${wf.toString(16)} — thread=${Thread.currentThread().name}")
            LmAPI.GET_HEART_Q2(wf, object : IQ2Listener {

                override fun progress(progress: Int) {
                    Log.d(TAG, "  IQ2Listener.progress($progress%)")
                    callbacks.onProgress(progress)
                }

                override fun waveformData(seq: Byte, number: Byte, d: String?) {
                    Log.d(TAG, "  IQ2Listener.waveformData(seq=${seq.toInt()}, num=${number.toInt()}, len=${d?.length ?: 0})")
                    callbacks.onWaveformData(seq, number, d)
                }

                override fun resultData(heart: Int, oxygen: Int, temp: Int) {
                    Log.d(TAG, "✅ IQ2Listener.resultData(HR=$heart, spo2=$oxygen, temp=$temp)")
                    callbacks.onResult(heart, oxygen, temp)
                }

                override fun success() {
                    Log.d(TAG, "  IQ2Listener.success()")
                    callbacks.onSuccess()
                }

                override fun error(state: Int) {
                    Log.w(TAG, "⚠️ IQ2Listener.error(code=$state)")
                    callbacks.onError(state)
                }
            })
            Log.d(TAG, "  GET_HEART_Q2 dispatched OK — waiting for callbacks...")
        } catch (e: Exception) {
            Log.e(TAG, "✗ GET_HEART_Q2 threw exception: ${e.message}")
            // -2 again marks an exception thrown by the GET_HEART_Q2 call itself.
            callbacks.onError(-2)
        }
    }

    /** 请求缺失的蓝牙相关权限；若已全部授予则尝试自动连接已绑定设备 */
    private fun requestBluetoothPermissions() {
        // Only the missing permissions are requested. Auto-connect then happens either right away
        // or in the launcher callback, so it runs once all needed permissions are present.
        val permissions = RingPermissions.missingPermissions(this@MainActivity)
        if (permissions.isNotEmpty()) {
            permissionLauncher.launch(permissions.toTypedArray())
        } else {
            // 权限已授予，直接尝试自动连接已绑定设备
            ringSDK?.tryAutoConnectToBoundDevice()
        }
    }

    /** 检查是否已授予所有必要的蓝牙权限 */
    private fun hasBluetoothPermissions(): Boolean {
        // Delegates to the scan-permission check. This is used both after the permission dialog
        // and before foreground-resume handling.
        return RingPermissions.hasRingScanPermissions(this@MainActivity)
    }

    /** 检测当前是否运行在模拟器环境 */
    private fun isEmulator(): Boolean {
        // Any single match returns true. A true result makes onCreate, onStop and onResume skip
        // every SDK and listener call.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk" == Build.PRODUCT
    }
}
