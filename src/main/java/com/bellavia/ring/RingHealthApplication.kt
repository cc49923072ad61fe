package com.bellavia.ring

import android.app.Application
import android.util.Log
import com.lm.sdk.LmAPI
import com.lm.sdk.library.AppConfig
import com.lm.sdk.utils.BLEUtils
import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.AppState
import com.bellavia.ring.data.LocalCache
import com.bellavia.ring.data.TcmVitalScanCooldown
import com.bellavia.ring.data.network.AuthManager
import com.bellavia.ring.data.network.BuildConfigHelper
import com.bellavia.ring.data.network.HealthDataDownloadApi
import com.bellavia.ring.data.network.HealthDataUploadApi
import com.bellavia.ring.data.network.MockHealthDataDownloadApi
import com.bellavia.ring.data.network.MockHealthDataUploadApi
import com.bellavia.ring.data.network.RealHealthDataDownloadApi
import com.bellavia.ring.data.network.RealHealthDataUploadApi
import com.bellavia.ring.data.repository.HealthDataSyncRepository
import com.bellavia.ring.sdk.RingSDK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Application class for initializing SDK and accessing global instances
 */
class RingHealthApplication : Application() {

    var ringSDK: RingSDK? = null

    // Application-level coroutine scope for background tasks
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Periodic health data sync interval (5 minutes) */
    private val healthSyncIntervalMs = 5 * 60 * 1000L

    /**
     * Lazy-init upload API (Mock or real, switch by flags).
     * Created on first call then reused; holds no Context/Activity reference.
     */
    val healthDataUploadApi: HealthDataUploadApi by lazy {
        // The flag is read only on first access to this property, so changing it after the upload
        // API has been created has no effect.
        if (USE_MOCK_HEALTH_UPLOAD_API) MockHealthDataUploadApi() else RealHealthDataUploadApi()
    }

    /** Lazy-init download API */
    val healthDataDownloadApi: HealthDataDownloadApi by lazy {
        // Like the upload API, the mock/real choice is fixed when this property is first accessed.
        if (USE_MOCK_HEALTH_DOWNLOAD_API) MockHealthDataDownloadApi() else RealHealthDataDownloadApi()
    }

    /** Health data sync repository (holds Application Context, shared singleton) */
    val healthDataSyncRepository: HealthDataSyncRepository by lazy {
        HealthDataSyncRepository(
            this,
            healthDataUploadApi,
            healthDataDownloadApi
        )
    }

    /**
     * Cache init runs first, before migration, analytics and TCM state restore.
     */
    override fun onCreate() {
        super.onCreate()

        // 優先初始化本機快取
        LocalCache.init(this)
        // 中醫拆分設定遷移
        TcmVitalScanCooldown.ensureSplitMigration()

        // Init analytics
        AnalyticsTracker.init(this, token = null, appVersion = "1.4.1")

        // Restore body-analysis state from cache for display after re-enter or reopen
        AppState.restoreTcmFromCache()

        // Debug: LmAPI.init 前設定
        BuildConfigHelper.setDebug(false)

        // Auth API: Mock (true) or Real (false)
        USE_MOCK_AUTH_API = false
        // Health data: default Real (false)
        USE_MOCK_HEALTH_UPLOAD_API = false
        // These flags are reassigned on every launch, before anything here touches the lazy APIs,
        // so the lazy properties see these values.
        USE_MOCK_HEALTH_DOWNLOAD_API = false

        // Official SDK: init + debug + overseas
        LmAPI.init(this)
        LmAPI.setDebug(true)

        // Each config call is guarded on its own, so a failure is only logged and onCreate still
        // goes on to schedule the sync.
        try {
            AppConfig.setOverseas(true)
        } catch (e: Exception) {
            Log.w("RingHealthApp", "setOverseas failed: ${e.message}")
        }
        try {
            BLEUtils.contentTitle = "示例戒指"
        } catch (e: Exception) {
            Log.w("RingHealthApp", "BLEUtils.contentTitle failed: ${e.message}")
        }

        Log.d("RingHealthApp", "ChipletRing SDK initialized: LmAPI.init + setDebug + setOverseas + contentTitle")

        // Start periodic health data sync (every 5 min when logged in)
        startPeriodicHealthDataSync()
    }

    /**
     * Start periodic health data sync.
     * Runs syncAll every [healthSyncIntervalMs]; skips when no token or sync throws.
     */
    private fun startPeriodicHealthDataSync() {
        // appScope is never cancelled here, so this loop runs for the life of the process.
        // SupervisorJob keeps a failed child from cancelling the scope.
        appScope.launch {
            while (true) {
                // The wait comes first, so the first sync runs 5 minutes after launch, not at
                // startup.
                delay(healthSyncIntervalMs)
                try {
                    // With no token, this round is skipped and checked again after the next
                    // interval.
                    if (AuthManager.getToken(this@RingHealthApplication).isNullOrBlank()) continue
                    // syncAll reports failure through its Result; anything it throws is caught
                    // below so the loop keeps running.
                    healthDataSyncRepository.syncAll().onFailure {
                        Log.e("RingHealthApp", "Periodic health data sync failed", it)
                    }
                } catch (e: Exception) {
                    Log.e("RingHealthApp", "Periodic health data sync failed", e)
                }
            }
        }
        // 300000 / 60000 gives "every 5 min". This logs right away, before any sync has run.
        Log.d("RingHealthApp", "Periodic health data sync scheduled (every ${healthSyncIntervalMs / 60000} min)")
    }

    companion object {
        /** Whether to use Mock auth API */
        var USE_MOCK_AUTH_API = false
        /** Whether to use Mock health-data upload API */
        var USE_MOCK_HEALTH_UPLOAD_API = false
        /** Whether to use Mock health-data download API */
        var USE_MOCK_HEALTH_DOWNLOAD_API = false
    }
}
