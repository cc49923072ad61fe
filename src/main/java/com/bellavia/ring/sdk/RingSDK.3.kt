package com.bellavia.ring.sdk

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.lm.sdk.LmAPI
import com.lm.sdk.inter.IHistoryListener
import com.bellavia.ring.data.FirstRegistrationMetricsStore
import com.bellavia.ring.data.network.AuthManager
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.data.network.CloudBaseResponse
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class RingSDK(private val context: Context) {
    companion object {
        private const val TAG = "RingSDK"
    }

    private val scope = CoroutineScope(Dispatchers.Main)
    private val prefs: SharedPreferences =
        context.getSharedPreferences("ring_sdk_prefs", Context.MODE_PRIVATE)

    private val bluetoothManager = RingBluetoothManager(context)

    private val mainHandler = Handler(Looper.getMainLooper())

    private val historySyncInProgress = AtomicBoolean(false)

    private var firstRegistrationMetricsJob: Job? = null

    /**
     * Sends READ_HISTORY to the ring and arms a 60 s session timeout that releases the
     * history sync; a failed dispatch releases it immediately.
     */
    private fun dispatchReadHistory(
        startSec: Long,
        listener: Ref.ObjectRef<IHistoryListener?>,
        sessionTimeout: Ref.ObjectRef<Runnable?>,
        callbackFired: Ref.BooleanRef,
        releaseHistorySync: () -> Unit
    ) {
        // The session may have been released before dispatch, so a stale dispatch stops here
        // without sending or arming a timeout.
        if (!historySyncInProgress.get()) return
        Log.d(TAG, "\u25b6 dispatch READ_HISTORY(0x01, startSec=$startSec)")
        try {
            // A listener that was never set throws here and is handled like a failed dispatch, so
            // the sync is still released.
            val historyListener = listener.element
                ?: throw UninitializedPropertyAccessException("lateinit property listener has not been initialized")
            LmAPI.READ_HISTORY(1.toByte(), startSec, historyListener)
            Log.d(TAG, "  READ_HISTORY dispatched OK")
        } catch (e: Exception) {
            Log.e(TAG, "  READ_HISTORY threw: ${e.message}")
            releaseHistorySync()
            return
        }
        // The timeout always releases the sync, but it warns only when the session is still
        // running and no callback has fired.
        val timeout = Runnable {
            if (historySyncInProgress.get() && !callbackFired.element) {
                Log.w(TAG, "\u26a0\ufe0f READ_HISTORY session timed out (60000ms)")
            }
            releaseHistorySync()
        }
        // The pending timeout is kept in the caller's holder so the caller can reach it after this
        // returns.
        sessionTimeout.element = timeout
        mainHandler.postDelayed(timeout, 60000L)
    }

    private fun isHrCollectionSession(
        hr: Int?,
        hrv: Int?,
        stress: Int?
    ): Boolean {
        // All three values must be positive; null counts as zero.
        return (hr ?: 0) > 0 && (hrv ?: 0) > 0 && (stress ?: 0) > 0
    }

    /** Returns the SpO2 value when it lies in 80..100 and the record is not an HR collection session. */
    private fun historyBloodOxygenFromBean(
        spo2: Int?,
        hrv: Int?,
        hr: Int?,
        stress: Int?
    ): Int? {
        // Examples: null, 0 and 79 give null; 95 gives 95 unless hr, hrv and stress are all
        // positive.
        val spo2Valid = spo2?.takeIf { it > 0 } ?: return null
        if (spo2Valid !in 80..100) return null
        return if (isHrCollectionSession(hr, hrv, stress)) null else spo2Valid
    }

    private fun Int?.ignoreIfZero(): Int? = this?.takeIf { it > 0 }

    private suspend fun fetchUserCreatedAtMs(): Long? {
        // -1 marks "not cached"; only positive values are ever stored.
        val cached = prefs.getLong("user_created_at_ms", -1L)
        if (cached > 0L) return cached

        return try {
            val token = AuthManager.getToken(context).orEmpty()
            if (token.isBlank()) return null

            val response: CloudBaseResponse<Any> = BackendApiClient.get(
                "/api/user/me",
                emptyMap(),
                token
            )
            if (response.code != 0 || response.data == null) return null

            // The response data is serialised again with Gson so the field can be read as plain
            // JSON.
            val meJson = JSONObject(Gson().toJson(response.data))
            val createdAt = meJson.opt("created_at")
            val ms = parseCreatedAtMs(createdAt)
            // Failed or non-positive parses are not cached, so the next call asks the backend
            // again.
            if (ms != null && ms > 0L) {
                prefs.edit().putLong("user_created_at_ms", ms).apply()
            }
            ms
        } catch (e: Exception) {
            Log.w(TAG, "fetchUserCreatedAtMs failed: ${e.message}")
            null
        }
    }

    private fun parseCreatedAtMs(raw: Any?): Long? {
        return when (raw) {
            null -> null
            is Number -> normalizeEpochMs(raw.toLong())
            is String -> parseCreatedAtStringMs(raw)
            else -> null
        }
    }

    private fun parseCreatedAtStringMs(raw: String): Long? {
        val value = raw.trim()
        if (value.isEmpty()) return null

        // Digit-only strings are treated as epoch numbers, not dates.
        value.toLongOrNull()?.let { return normalizeEpochMs(it) }

        runCatching {
            return Instant.parse(value).toEpochMilli()
        }

        runCatching {
            OffsetDateTime.parse(value).toInstant().toEpochMilli()
        }.onSuccess { return it }

        // Zoned forms were tried above; what remains is treated as UTC with a space separator and
        // no trailing Z.
        val normalizedSpace = value.replace('T', ' ').removeSuffix("Z")
        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm"
        )
        for (pattern in patterns) {
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.getDefault()).apply {
                    // Strict parsing rejects out-of-range fields instead of rolling them over.
                    isLenient = false
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(normalizedSpace)?.time
            }.getOrNull()
            if (parsed != null) return parsed
        }
        return null
    }

    /**
     * Searches from the runtime class up to Object, trying each field and then its getter;
     * negative or non-numeric values are skipped, so the first non-negative match wins.
     */
    private fun tryGetInt(bean: Any, vararg names: String): Int? {
        var current: Class<*>? = bean.javaClass
        while (current != null && current != Any::class.java) {
            for (name in names) {
                try {
                    val field = current.getDeclaredField(name)
                    field.isAccessible = true
                    (field.get(bean) as? Number)?.toInt()?.takeIf { it >= 0 }?.let { return it }
                } catch (_: Exception) {
                }

                val getter = "get${name.replaceFirstChar { ch -> ch.uppercaseChar() }}"
                try {
                    val method = current.getDeclaredMethod(getter)
                    method.isAccessible = true
                    (method.invoke(bean) as? Number)?.toInt()?.takeIf { it >= 0 }?.let { return it }
                } catch (_: Exception) {
                }
            }
            current = current.superclass
        }
        return null
    }

    private var lastAutoSpo2CheckAtMs: Long = 0L

    private fun markAutoSpo2CheckAttempted() {
        lastAutoSpo2CheckAtMs = System.currentTimeMillis()
    }

    fun scheduleFirstRegistrationMetricsIfNeeded() {
        // The checks and the job assignment run on the main thread, so the active-job check cannot
        // race with another call.
        scope.launch {
            val userId = withContext(Dispatchers.IO) { loadUserId(context) }
            if (userId == null) {
                return@launch
            }
            if (!FirstRegistrationMetricsStore.isPending(context, userId)) return@launch
            // The upload is skipped while the ring is disconnected or charging.
            if (!bluetoothManager.isConnected() || bluetoothManager.isRingCharging()) return@launch
            val existing = firstRegistrationMetricsJob
            if (existing?.isActive == true) return@launch
            firstRegistrationMetricsJob = launch {
                uploadFirstRegistrationMetrics(userId)
            }
        }
    }

}
