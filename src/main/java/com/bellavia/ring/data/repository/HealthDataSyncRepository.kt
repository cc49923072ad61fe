/*
 * Moves health data between the local Room database and the backend, in both directions. syncAll
 * reads batches of rows that are not yet uploaded from the two DAOs, posts them through the upload
 * API and stamps each accepted batch with uploadedAt. pullFromServer and recoverHistoryIfNeeded
 * page rows in from the download API and store them already stamped with uploadedAt, so downloaded
 * data is not treated as pending. The account creation time sets where the recovery window starts;
 * fetchUserCreatedAtBeforeSync reads it from /api/user/me and keeps it in the ring_prefs
 * preferences. A separate preference flag makes recovery run once while the daily table has rows.
 */
package com.bellavia.ring.data.repository

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.bellavia.ring.data.local.DailyHealthDataEntity
import com.bellavia.ring.data.local.MeasurementRecordEntity
import com.bellavia.ring.data.local.RingHealthDatabase
import com.bellavia.ring.data.network.AuthManager
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.data.network.CloudBaseResponse
import com.bellavia.ring.data.network.DailyHealthDataDownloadDto
import com.bellavia.ring.data.network.DailyHealthDataUploadDto
import com.bellavia.ring.data.network.HealthDataDownloadApi
import com.bellavia.ring.data.network.HealthDataUploadApi
import com.bellavia.ring.data.network.MeasurementRecordDownloadDto
import com.bellavia.ring.data.network.MeasurementRecordUploadDto
import com.bellavia.ring.ml.OrganDiagnosisWithVitals
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import java.util.TimeZone
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 健康数据与服务端之间的同步。
 *
 *   - [syncAll]：把本地 measurement_records + daily_health_data 中未上传的记录分批上传
 *   - [pullFromServer]：从服务端拉取测量记录与日常数据并合并到本地
 *   - [recoverHistoryIfNeeded]：首次登录 / 本地库为空时，从账号创建时间起恢复日常数据
 *
 * 特性：
 *   - 批量上传 50 条 / 次
 *   - 本地用 `id` 标记已上传
 *   - 上传失败不重试，留给下次同步时再跑一次
 *   - 已上传判定采用 uploadedAt 字段
 */
class HealthDataSyncRepository(
    private val context: Context,
    private val uploadApi: HealthDataUploadApi,
    /** 历史数据下行 API — 可为 null，此时拉取 / 恢复直接返回空摘要 */
    private val downloadApi: HealthDataDownloadApi? = null
) {
    /**
     * The database handle comes from RingHealthDatabase.getDatabase with this context, and both
     * DAOs below are taken from it once at construction.
     */
    private val database = RingHealthDatabase.getDatabase(context)
    /**
     * This is internal rather than private, so other code in the same module can reach the
     * measurement DAO.
     */
    internal val measurementDao = database.measurementRecordDao()
    private val dailyDao = database.dailyHealthDataDao()
    /**
     * One Gson instance serves every conversion here. Loosely typed response data is turned back
     * into JSON and parsed again into a map or a page class.
     */
    private val gson = Gson()

    data class SyncSummary(val mrUploaded: Int, val dhdUploaded: Int) {
        // This is true when at least one row of either kind was counted as uploaded in this run.
        val hasAny: Boolean get() = mrUploaded > 0 || dhdUploaded > 0
    }

    /**
     * 一次性把所有未上传的数据尽量上传完。
     * 循环直到没数据需要上传为止，每轮最多 [BATCH_SIZE] 条。
     *
     * 未登录（token 为空）时返回空摘要，不抛异常。
     */
    suspend fun syncAll(): Result<SyncSummary> = withContext(Dispatchers.IO) {
        // A missing or blank token counts as "nothing to do", not as an error. Callers get a zero
        // summary wrapped in success.
        try {
            val token = AuthManager.getToken(context)
            if (token.isNullOrBlank()) {
                return@withContext Result.success(SyncSummary(0, 0))
            }

            // —— MeasurementRecord ——
            var mrUploaded = 0
            // The loop ends only when getUnuploaded returns nothing or a batch fails. markUploaded
            // must take each sent batch out of the next query, or the same rows would be fetched
            // again.
            while (true) {
                val batch = measurementDao.getUnuploaded(BATCH_SIZE)
                if (batch.isEmpty()) break
                val dtos = batch.map { it.toUploadDto() }
                val resp = uploadApi.uploadMeasurementRecords(token, dtos)
                // On a rejected batch, the rows stay unmarked and the loop stops. syncAll still
                // returns success with the counts reached so far, and the rows go out on a later
                // call.
                if (!resp.isSuccess()) {
                    Log.w(TAG, "upload measurement batch failed: ${resp.message} code=${resp.code}")
                    break
                }
                measurementDao.markUploaded(batch.map { it.id }, System.currentTimeMillis())
                // The server's uploadedCount is used when it is positive; otherwise the local
                // batch size counts. A 50-row batch with no count in the reply therefore adds 50.
                mrUploaded += extractUploadedCount(resp).takeIf { it > 0 } ?: batch.size
            }

            // —— DailyHealthData ——
            var dhdUploaded = 0
            // This is read once before the loop. Rows marked during this run do not raise the
            // threshold used to sort later batches.
            val maxUploadedTs = dailyDao.getMaxUploadedTimestamp() ?: 0L
            while (true) {
                val batchAll = dailyDao.getUnuploaded(BATCH_SIZE)
                if (batchAll.isEmpty()) break
                // One timestamp per batch is shared by the local-only marks and the post-upload
                // marks.
                val nowMs = System.currentTimeMillis()
                // ── 乱序修复：若有已上传记录，过滤掉时间戳 ≤ maxUploadedTs 的条目，改为直接标记上传 ──
                val batch = if (maxUploadedTs > 0L) {
                    // Example: with maxUploadedTs 1000 and batch timestamps 900 and 1100, the 900
                    // row is only marked uploaded locally and never sent, while the 1100 row goes
                    // to the server.
                    val outOfOrder = batchAll.filter { it.timestamp <= maxUploadedTs }
                    val inOrder = batchAll.filter { it.timestamp > maxUploadedTs }
                    if (outOfOrder.isNotEmpty()) {
                        dailyDao.markUploaded(outOfOrder.map { it.id }, nowMs)
                    }
                    // If every row in the batch was at or before the threshold, they are all
                    // marked now. The next getUnuploaded call then returns newer rows, and no
                    // request is made for this batch.
                    if (inOrder.isEmpty()) continue
                    inOrder
                } else {
                    batchAll
                }
                val dtos = batch.map { it.toUploadDto() }
                val resp = uploadApi.uploadDailyHealthData(token, dtos)
                if (!resp.isSuccess()) {
                    Log.w(TAG, "upload daily health batch failed: ${resp.message} code=${resp.code}")
                    break
                }
                // All rows sent in this batch are stamped, including rows the server may not have
                // counted.
                dailyDao.markUploaded(batch.map { it.id }, nowMs)
                // Unlike the measurement loop, the daily count grows only by a positive
                // server-reported uploadedCount. There is no fallback to the batch size.
                extractUploadedCount(resp).takeIf { it > 0 }?.let { dhdUploaded += it }
            }

            Result.success(SyncSummary(mrUploaded, dhdUploaded))
        } catch (e: Exception) {
            Log.e(TAG, "syncAll failed", e)
            // Exceptions from the DAOs or the API abort both loops. Batches already marked before
            // the failure stay marked.
            Result.failure(e)
        }
    }

    /** 服务端返回 {"uploadedCount": N} → 取 N；解析失败给 0 */
    private fun extractUploadedCount(resp: CloudBaseResponse): Int {
        // A null data field counts as zero uploaded rows.
        val data = resp.data ?: return 0
        return try {
            // Gson turns a JSON number inside a Map into a Double, so the value is read as Number
            // and truncated with toInt. For example, 50.0 becomes 50.
            @Suppress("UNCHECKED_CAST")
            val map = gson.fromJson(gson.toJson(data), Map::class.java) as? Map<String, Any>
                ?: return 0
            (map["uploadedCount"] as? Number)?.toInt() ?: 0
        } catch (e: Exception) {
            // Malformed data, or an uploadedCount that is missing or not a number, yields 0.
            // syncAll then applies its own fallback or skips counting.
            0
        }
    }

    /**
     * This copies the daily row field by field, including the local id, so the server can tell
     * rows apart.
     */
    private fun DailyHealthDataEntity.toUploadDto() = DailyHealthDataUploadDto(
        id = id,
        timestamp = timestamp,
        date = date,
        deviceMacAddress = deviceMacAddress,
        heartRate = heartRate,
        hrv = hrv,
        stressIndex = stressIndex,
        temperature = temperature,
        bloodOxygen = bloodOxygen,
        steps = steps,
        sleepType = sleepType
    )

    /**
     * Scores are widened from Float to Double. An empty pulseFeatureScores map is sent as null,
     * not as {}.
     */
    private fun MeasurementRecordEntity.toUploadDto() = MeasurementRecordUploadDto(
        id = id,
        timestamp = timestamp,
        heartRate = heartRate,
        hrv = hrv,
        stressIndex = stressIndex,
        temperature = temperature,
        healthScore = healthScore.toDouble(),
        healthLevel = healthLevel,
        diagnosisType = diagnosisType,
        organDiagnoses = organDiagnoses,
        organScores = organScores.mapValues { it.value.toDouble() },
        pulseFeatureScores = pulseFeatureScores.takeIf { it.isNotEmpty() }
            ?.mapValues { it.value.toDouble() }
    )

    // ===================================================================
    //  历史健康数据下行 / 拉取
    // ===================================================================

    data class PullSummary(val mrMerged: Int, val dhdMerged: Int) {
        // This is true when either kind of download added or re-stamped at least one local row.
        val hasAny: Boolean get() = mrMerged > 0 || dhdMerged > 0
    }

    /**
     * hasServerHistory defaults to true. Only a completed recovery that saw no total and no rows
     * sets it to false.
     */
    data class RecoverySummary(val merged: Int, val skipped: Boolean, val hasServerHistory: Boolean = true) {
        companion object {
            /**
             * A skip reports zero merged rows and keeps hasServerHistory true, so callers do not
             * read a skip as "the server is empty".
             */
            fun skipped() = RecoverySummary(0, skipped = true, hasServerHistory = true)
        }
    }

    /**
     * 同步前从 /api/user/me 拿到账号创建时间并写入本地 prefs。
     *
     * @return 本地已存有效创建时间（> 0）时为 true；未登录、请求失败或解析异常为 false
     */
    suspend fun fetchUserCreatedAtBeforeSync(): Boolean = withContext(Dispatchers.IO) {
        // With no token, the method returns false without calling the backend.
        val token = AuthManager.getToken(context) ?: return@withContext false
        try {
            val resp = BackendApiClient.get("/api/user/me", emptyMap(), token)
            // Success requires code 0 and a non-null data object. Any other reply leaves the
            // stored creation time untouched.
            if (resp.code == 0 && resp.data != null) {
                val map = gson.fromJson(gson.toJson(resp.data), Map::class.java) as Map<*, *>
                // saveUserCreatedAt may ignore the new value, because it keeps the earliest
                // positive time already stored.
                saveUserCreatedAt(context, map["created_at"])
                val createdAtMs = context.getSharedPreferences(RING_PREFS_NAME, Context.MODE_PRIVATE)
                    .getLong(KEY_USER_CREATED_AT_MS, 0L)
                Log.d(TAG, "fetchUserCreatedAtBeforeSync: createdAtMs=$createdAtMs")
                // The result comes from the preference after saving. A reply without a usable
                // created_at still gives true if an earlier positive value was stored.
                createdAtMs > 0L
            } else {
                Log.w(TAG, "fetchUserCreatedAtBeforeSync: failed code=${resp.code}")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "fetchUserCreatedAtBeforeSync failed", e)
            false
        }
    }

    /**
     * 从服务端拉历史健康数据并合并到本地。
     *
     * 合并策略：
     *   - MeasurementRecord：逐条插入本地
     *   - DailyHealthData：按 timestamp + MAC 查找本地记录；不存在则插入（标记为已上传），
     *     已存在但未上传则直接标记为已上传
     *
     * 失败行为：fetch 失败返回 [Result.failure]，不抛出。
     * 未登录或无下行 API 时直接返回空摘要。
     *
     * @param since 增量锚点（epoch ms）；0 = 全量同步
     */
    suspend fun pullFromServer(
        since: Long = 0L,
        onProgress: ((Float) -> Unit)? = null,
    ): Result<PullSummary> = withContext(Dispatchers.IO) {
        // Without a download API the method is a no-op that succeeds. It makes no progress
        // callbacks.
        if (downloadApi == null) {
            return@withContext Result.success(PullSummary(0, 0))
        }
        val token = AuthManager.getToken(context)
        if (token.isNullOrBlank()) {
            return@withContext Result.success(PullSummary(0, 0))
        }
        // Progress is split into three ranges: 0.05 at start, 0.25 after all measurement pages,
        // and up to 0.95 while daily pages load.
        onProgress?.invoke(0.05f)

        try {
            var mrMerged = 0
            val now = System.currentTimeMillis()
            var offset = 0
            while (true) {
                // Pages are fetched by offset with a fixed page size. since is passed unchanged to
                // every page request.
                val mrResp = downloadApi.fetchMeasurementRecords(token, since, DOWNLOAD_PAGE_SIZE, offset)
                if (!mrResp.isSuccess()) {
                    // A failed page stops the whole pull. Rows inserted from earlier pages stay in
                    // the database, and the failure carries the server message or a code-based
                    // fallback.
                    return@withContext Result.failure(
                        Exception(mrResp.message.ifEmpty { "pull measurement failed code=${mrResp.code}" })
                    )
                }
                val mrData = parseMeasurementPage(mrResp)
                    ?: return@withContext Result.failure(Exception("invalid measurement response"))
                for (dto in mrData.list) {
                    // Each downloaded record is inserted and counted. The return value of
                    // insertRecord is not checked, so mrMerged equals the number of records
                    // received.
                    measurementDao.insertRecord(dto.toEntity(now))
                    mrMerged++
                }
                // The offset moves by the number of rows actually returned, not by the requested
                // page size.
                offset += mrData.list.size
                if (!mrData.hasMore) break
            }
            onProgress?.invoke(0.25f)

            var dhdMerged = 0

            // The daily download reuses the offset variable, so it must be reset to 0 here.
            offset = 0
            var pageCount = 0
            while (true) {
                val dhdResp = downloadApi.fetchDailyHealthData(token, since, DOWNLOAD_PAGE_SIZE, offset)
                if (!dhdResp.isSuccess()) {
                    return@withContext Result.failure(
                        Exception(dhdResp.message.ifEmpty { "pull daily data failed code=${dhdResp.code}" })
                    )
                }
                val dhdData = parseDailyPage(dhdResp)
                    ?: return@withContext Result.failure(Exception("invalid daily data response"))
                for (dto in dhdData.list) {
                    val macAddress = dto.deviceMacAddress.orEmpty()
                    // Rows are matched only when a MAC is present. A row with an empty MAC is
                    // always treated as new and goes straight to insert.
                    val existing = if (macAddress.isNotEmpty()) {
                        dailyDao.getByTimestampAndMac(dto.timestamp, macAddress)
                    } else null
                    if (existing == null) {
                        // New rows are stored stamped with uploadedAt = now. When the server sends
                        // no date, the day boundary is derived from the timestamp.
                        val inserted = dailyDao.insert(
                            DailyHealthDataEntity(
                                timestamp = dto.timestamp,
                                date = dto.date ?: DailyHealthDataEntity.dayBoundaryMs(dto.timestamp),
                                deviceMacAddress = macAddress,
                                heartRate = dto.heartRate,
                                hrv = dto.hrv,
                                stressIndex = dto.stressIndex,
                                temperature = dto.temperature,
                                bloodOxygen = dto.bloodOxygen,
                                steps = dto.steps,
                                sleepType = dto.sleepType,
                                uploadedAt = now
                            )
                        )
                        // An insert result of -1 is not counted as merged.
                        if (inserted != -1L) dhdMerged++
                    } else if (existing.uploadedAt == null) {
                        // A local row matching the server's timestamp and MAC that is still
                        // pending is stamped uploaded instead of being overwritten. Its local
                        // values are kept.
                        dailyDao.markUploaded(listOf(existing.id), now)
                        dhdMerged++
                    }
                }
                // Each daily page adds 0.07 to progress after 0.25. Page 1 gives 0.32, and page 10
                // reaches the 0.95 cap, where later pages stay.
                pageCount++
                onProgress?.invoke((0.25f + pageCount * 0.07f).coerceAtMost(0.95f))
                offset += dhdData.list.size
                if (!dhdData.hasMore) break
            }

            Log.d(TAG, "pullFromServer merged: mr=$mrMerged dhd=$dhdMerged")
            // The final 1.0 is sent only after both loops finish without error.
            onProgress?.invoke(1.0f)
            Result.success(PullSummary(mrMerged, dhdMerged))
        } catch (e: Exception) {
            Log.e(TAG, "pullFromServer failed", e)
            Result.failure(e)
        }
    }

    /**
     * 首次登录恢复：把服务端此用户的日常健康数据拉回本地。
     *
     * 与 [pullFromServer] 的差异：
     *   - 时间窗口起点为 [KEY_USER_CREATED_AT_MS]（账号创建时间，从 /api/user/me 拿到）
     *   - 用 prefs 标记（[KEY_RECOVERY_DONE]）保证只跑一次；本地库为空时清除标记重新恢复
     *   - 只处理日常数据，单页 [RECOVERY_PAGE_SIZE] 条
     *
     * @return RecoverySummary.skipped == true 表示已经恢复过或没有 token；否则
     *         merged 是本次新插入的行数
     */
    suspend fun recoverHistoryIfNeeded(
        onStart: (() -> Unit)? = null,
        onProgress: ((Float) -> Unit)? = null,
    ): Result<RecoverySummary> = withContext(Dispatchers.IO) {
        // Skips are reported as success through RecoverySummary.skipped(), so the caller cannot
        // tell a missing API from a missing token.
        if (downloadApi == null) return@withContext Result.success(RecoverySummary.skipped())
        val token = AuthManager.getToken(context)
        if (token.isNullOrBlank()) return@withContext Result.success(RecoverySummary.skipped())

        // The recovery flag lives in its own preferences file. The creation time is read from
        // ring_prefs.
        val prefs = context.getSharedPreferences(RECOVERY_PREFS_NAME, Context.MODE_PRIVATE)
        val localCount = dailyDao.count()
        // Both conditions must hold to skip. If the flag is missing, recovery runs even when the
        // daily table already has rows.
        if (prefs.getBoolean(KEY_RECOVERY_DONE, false) && localCount > 0) {
            Log.d(
                TAG,
                "recoverHistoryIfNeeded: already done and DB populated (${localCount} rows), skipping"
            )
            return@withContext Result.success(RecoverySummary.skipped())
        }
        // An empty daily table always forces a full recovery, even after an earlier recovery
        // succeeded.
        if (localCount == 0) {
            // ── DB 为空：清除标记，强制重新恢复 ──
            Log.d(TAG, "recoverHistoryIfNeeded: DB is empty, clearing gate to force recovery")
            prefs.edit().remove(KEY_RECOVERY_DONE).apply()
        }

        // With no stored creation time this reads 0, and the fetch starts from epoch 0.
        val sinceMs = context.getSharedPreferences(RING_PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_USER_CREATED_AT_MS, 0L)
            .coerceAtLeast(0L)
        Log.d(TAG, "recoverHistoryIfNeeded: starting, sinceMs=$sinceMs")
        // onStart fires only when a fetch is about to happen; skipped paths never call it.
        onStart?.invoke()
        onProgress?.invoke(0.05f)

        try {
            val now = System.currentTimeMillis()
            var merged = 0
            var offset = 0
            var serverHistoryLength = 0
            // total keeps the first page's reported total, even if it is 0. It is used only for
            // hasServerHistory and the log.
            var total: Int? = null
            // 第一个 total > 0 的页面决定进度条的分母；为空则走 fallback 逻辑
            var progressTotal: Int? = null
            // 第一次请求拿 total，之后的分页循环靠 hasMore 推进
            while (true) {
                // Pages hold 4000 rows, much larger than the 100-row pages used by pullFromServer.
                val resp = downloadApi.fetchDailyHealthData(token, sinceMs, RECOVERY_PAGE_SIZE, offset)
                if (!resp.isSuccess()) {
                    return@withContext Result.failure(
                        Exception(resp.message.ifEmpty { "recovery fetch failed code=${resp.code}" })
                    )
                }
                // A null data field gives an empty page with hasMore false, which ends the loop
                // normally.
                val page = parseDailyPageWithTotal(resp)
                    ?: return@withContext Result.failure(Exception("invalid recovery response"))
                if (total == null) total = page.total
                serverHistoryLength += page.list.size
                if (progressTotal == null && page.total > 0) progressTotal = page.total
                for ((idx, dto) in page.list.withIndex()) {
                    val macAddress = dto.deviceMacAddress.orEmpty()
                    // Rows are matched by timestamp and MAC, as in pullFromServer. Unlike pull, a
                    // matching local row is left untouched here, even if its uploadedAt is still
                    // null.
                    val existing = if (macAddress.isNotEmpty()) {
                        dailyDao.getByTimestampAndMac(dto.timestamp, macAddress)
                    } else null
                    if (existing == null) {
                        val ok = dailyDao.insert(
                            DailyHealthDataEntity(
                                timestamp = dto.timestamp,
                                date = dto.date ?: DailyHealthDataEntity.dayBoundaryMs(dto.timestamp),
                                deviceMacAddress = macAddress,
                                heartRate = dto.heartRate,
                                hrv = dto.hrv,
                                stressIndex = dto.stressIndex,
                                temperature = dto.temperature,
                                bloodOxygen = dto.bloodOxygen,
                                steps = dto.steps,
                                sleepType = dto.sleepType,
                                uploadedAt = now
                            )
                        )
                        // merged counts only successful new inserts, so merged can be lower than
                        // serverHistoryLength.
                        if (ok != -1L) merged++
                    }
                    // cur is the 1-based position across all pages. Example: the 10th row of the
                    // second 4000-row page is 4010.
                    val cur = offset + idx + 1
                    // Progress is emitted every 200 rows, and also at the last row of each page,
                    // so a short final page still reports.
                    if (cur % PROGRESS_EMIT_INTERVAL == 0 || idx == page.list.size - 1) {
                        // With a total of 10000, row 200 gives 0.02, which is raised to 0.05, and
                        // row 9999 gives 0.9999, which is capped at 0.99.
                        val pct = if (progressTotal != null && progressTotal > 0) {
                            (cur.toFloat() / progressTotal).coerceIn(0.05f, 0.99f)
                        } else {
                            // 无 total 时按每 4000 行增加 0.07 估算，上限 0.95
                            min(cur.toFloat() / 4000f * 0.07f + 0.05f, 0.95f)
                        }
                        onProgress?.invoke(pct)
                    }
                }
                if (!page.hasMore) break
                // The offset moves only when another page is expected, by the number of rows that
                // page returned.
                offset += page.list.size
            }
            // The flag is set only after every page was fetched without error. A failure partway
            // through leaves it unset, so recovery is retried on the next call.
            prefs.edit().putBoolean(KEY_RECOVERY_DONE, true).apply()
            // Server history counts as present if the first page reported a positive total or any
            // page returned rows.
            val hasServerHistory = (total ?: 0) > 0 || serverHistoryLength > 0
            Log.d(
                TAG,
                "recoverHistoryIfNeeded: merged=$merged serverRecords=$serverHistoryLength serverTotal=${total ?: 0} hasServerHistory=$hasServerHistory"
            )
            onProgress?.invoke(1.0f)
            Result.success(RecoverySummary(merged = merged, skipped = false, hasServerHistory = hasServerHistory))
        } catch (e: Exception) {
            Log.e(TAG, "recoverHistoryIfNeeded failed", e)
            Result.failure(e)
        }
    }

    // —— parseDailyPage / parseDailyPageWithTotal / parseMeasurementPage ——
    // 响应 data 形如 {"list":[...],"hasMore":bool,...}；data 为空给空页，解析失败返回 null
    private fun parseDailyPage(resp: CloudBaseResponse): DailyHealthRemotePage? {
        // No data at all gives an empty page with hasMore false, so the pull loop ends. Malformed
        // data returns null, and the caller turns that into a failure.
        val data = resp.data ?: return DailyHealthRemotePage(emptyList(), false)
        return try {
            gson.fromJson(gson.toJson(data), DailyHealthRemotePage::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "parseDailyPage: ${e.message}")
            null
        }
    }

    private fun parseDailyPageWithTotal(resp: CloudBaseResponse): DailyHealthRemotePageWithTotal? {
        // This is the recovery variant of the page parser; missing data yields a total of 0 as
        // well.
        val data = resp.data ?: return DailyHealthRemotePageWithTotal(emptyList(), false, 0)
        return try {
            gson.fromJson(gson.toJson(data), DailyHealthRemotePageWithTotal::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "parseDailyPageWithTotal: ${e.message}")
            null
        }
    }

    private fun parseMeasurementPage(resp: CloudBaseResponse): MeasurementHealthRemotePage? {
        // This follows the same rule as the daily parser: missing data gives an empty last page,
        // and a parse error gives null.
        val data = resp.data ?: return MeasurementHealthRemotePage(emptyList(), false)
        return try {
            gson.fromJson(gson.toJson(data), MeasurementHealthRemotePage::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "parseMeasurementPage: ${e.message}")
            null
        }
    }

    /**
     * Null numbers become 0, null strings become "", and null maps become empty. Doubles are
     * narrowed to Float. The final argument receives now, the same value used to stamp the pulled
     * daily rows.
     */
    private fun MeasurementRecordDownloadDto.toEntity(now: Long): MeasurementRecordEntity =
        MeasurementRecordEntity(
            id,
            timestamp,
            heartRate ?: 0,
            hrv ?: 0,
            stressIndex ?: 0,
            temperature ?: 0,
            (healthScore ?: 0.0).toFloat(),
            healthLevel.orEmpty(),
            diagnosisType.orEmpty(),
            organDiagnoses ?: emptyMap(),
            organScores?.mapValues { it.value.toFloat() } ?: emptyMap(),
            pulseFeatureScores?.mapValues { it.value.toFloat() } ?: emptyMap(),
            now
        )

    companion object {
        private const val TAG = "HealthDataSync"
        // This is the number of rows taken per upload request in syncAll.
        private const val BATCH_SIZE = 50
        /** 下行单页上限 */
        private const val DOWNLOAD_PAGE_SIZE = 100
        // This is also the row count behind the 0.07 step in the recovery progress estimate.
        private const val RECOVERY_PAGE_SIZE = 4000
        // This is the number of rows between recovery progress callbacks.
        private const val PROGRESS_EMIT_INTERVAL = 200
        /** 时间窗口起点：账号创建时间的毫秒时间戳 */
        const val KEY_USER_CREATED_AT_MS = "user_created_at_ms"
        /** 恢复完成标记 */
        private const val KEY_RECOVERY_DONE = "qzr_recovery_done"
        /** 恢复标记使用的独立 prefs */
        private const val RECOVERY_PREFS_NAME = "qzr_recovery_prefs"
        // This name is public, and both the creation-time reads and writes here go through it.
        const val RING_PREFS_NAME = "ring_prefs"

        /**
         * 从 /api/user/me 拿到 created_at 后写本地 prefs。三种常见格式都兼容：
         *   - ms 数字: 1728000000000
         *   - s 数字: 1728000000 → 乘 1000
         *   - ISO 字符串: "2024-10-04T00:00:00Z" / "2024-10-04 00:00:00"
         */
        fun saveUserCreatedAt(context: Context, raw: Any?) {
            // Values that fail to parse, or that parse to zero or less, are dropped without
            // writing.
            val ms = parseCreatedAtMs(raw) ?: return
            if (ms <= 0) return
            val prefs = context.getSharedPreferences(RING_PREFS_NAME, Context.MODE_PRIVATE)
            // A missing value reads as -1, so the first positive time is always stored.
            val existing = prefs.getLong(KEY_USER_CREATED_AT_MS, -1L)
            // 仅在没值、或新值更早（更宽的恢复范围）时覆盖——避免被后续 /me 调用缩窄。
            if (existing <= 0 || ms < existing) {
                prefs.edit().putLong(KEY_USER_CREATED_AT_MS, ms).apply()
            }
        }

        /** 将 raw 解析为 epoch ms；格式错误返回 null */
        private fun parseCreatedAtMs(raw: Any?): Long? {
            // A null, or a type other than a number or string (such as a nested object), gives
            // null.
            if (raw == null) return null
            return when (raw) {
                is Number -> normalizeEpochMs(raw.toLong())
                is String -> parseCreatedAtStringMs(raw)
                else -> null
            }
        }

        // Each format is tried in order, and the first that parses wins: a plain integer, then a
        // zoned ISO instant, then an ISO time with an offset, then the zone-less patterns below.
        private fun parseCreatedAtStringMs(raw: String): Long? {
            val s = raw.trim()
            if (s.isEmpty()) return null

            // 纯数字：认为是秒或毫秒 epoch
            s.toLongOrNull()?.let { return normalizeEpochMs(it) }

            // ISO-8601 优先（例如 2024-10-04T10:00:00Z / 2024-10-04T10:00:00+08:00）
            runCatching { return Instant.parse(s).toEpochMilli() }
            // Each runCatching returns from the function as soon as its parse succeeds. A parse
            // exception is swallowed, and the next format is tried.
            runCatching { return OffsetDateTime.parse(s).toInstant().toEpochMilli() }

            // 常见后端格式（无时区，按 UTC）：yyyy-MM-dd HH:mm:ss / yyyy-MM-dd HH:mm:ss.SSS
            val normalized = s.replace('T', ' ').removeSuffix("Z")
            val patterns = listOf(
                "yyyy-MM-dd HH:mm:ss.SSS",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm"
            )
            // Non-lenient parsing rejects out-of-range fields instead of rolling them over. The
            // more detailed patterns are tried before the shorter ones.
            for (pattern in patterns) {
                val parsed = runCatching {
                    SimpleDateFormat(pattern, Locale.getDefault()).apply {
                        isLenient = false
                        timeZone = TimeZone.getTimeZone("UTC")
                    }.parse(normalized)?.time
                }.getOrNull()
                // parse may stop before the end of the string, so only a null result moves on to
                // the next pattern.
                if (parsed != null) return parsed
            }
            return null
        }

        private fun normalizeEpochMs(v: Long): Long {
            // 10 位 epoch（秒）常见于 2001~2286 年区间；该区间外的直接按 ms
            return when {
                // Only 10-digit values are treated as seconds. For example, 1_000_000_000 becomes
                // 1_000_000_000_000, while a 13-digit value passes through unchanged.
                v in 1_000_000_000L..9_999_999_999L -> v * 1000L
                else -> v
            }
        }

        /** 清除恢复标记——下次调用能重新走一遍恢复流程 */
        fun clearRecoveryGate(context: Context) {
            // After this, the next recoverHistoryIfNeeded call runs even when the daily table has
            // rows.
            context.getSharedPreferences(RECOVERY_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().remove(KEY_RECOVERY_DONE).apply()
        }

        /** 清除账号创建时间锚点 */
        fun clearUserCreatedAt(context: Context) {
            // After this, recovery starts from 0 until a new value is saved. The next
            // saveUserCreatedAt call accepts any positive time, even a later one.
            context.getSharedPreferences(RING_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().remove(KEY_USER_CREATED_AT_MS).apply()
        }
    }

    // 服务端分页响应映射
    private data class DailyHealthRemotePage(
        @SerializedName("list") val list: List<DailyHealthDataDownloadDto> = emptyList(),
        @SerializedName("hasMore") val hasMore: Boolean = false
    )

    /**
     * Every constructor parameter has a default, so Kotlin generates a no-argument constructor
     * that Gson can use. Fields missing from the JSON then keep these defaults, for example
     * hasMore false and total 0.
     */
    private data class DailyHealthRemotePageWithTotal(
        @SerializedName("list") val list: List<DailyHealthDataDownloadDto> = emptyList(),
        @SerializedName("hasMore") val hasMore: Boolean = false,
        @SerializedName("total") val total: Int = 0
    )

    /**
     * Measurement pages carry no total, so progress during the measurement download does not move
     * by row count.
     */
    private data class MeasurementHealthRemotePage(
        @SerializedName("list") val list: List<MeasurementRecordDownloadDto> = emptyList(),
        @SerializedName("hasMore") val hasMore: Boolean = false
    )
}
