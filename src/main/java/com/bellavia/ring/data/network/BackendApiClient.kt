package com.bellavia.ring.data.network

import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

/**
 * BackendApiClient — 业务后端 /api/... 的 HTTP 调用层
 *
 * BASE_URL 拼接、Bearer token、JSON 请求体；响应解析为 CloudBaseResponse，网络异常转为失败响应。
 */
object BackendApiClient {
    private const val TAG = "BackendApiClient"

    /** 后端基地址：系统属性 bellavia.backend.url，默认 https://backend.example */
    val BASE_URL: String
        get() = System.getProperty("bellavia.backend.url") ?: "https://backend.example"

    private val gson = Gson()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(HttpLoggingInterceptor().apply {
                level = if (BuildConfigHelper.isDebug()) HttpLoggingInterceptor.Level.BODY
                else HttpLoggingInterceptor.Level.NONE
            })
            .build()
    }

    suspend fun get(path: String, params: Map<String, Any?> = emptyMap(), token: String? = null): CloudBaseResponse {
        val url = "$BASE_URL$path".toHttpUrl().newBuilder().apply {
            params.forEach { (k, v) -> v?.let { addQueryParameter(k, it.toString()) } }
        }.build()
        return execute("GET", Request.Builder().url(url).get(), token)
    }

    suspend fun post(path: String, params: Map<String, Any?> = emptyMap(), token: String? = null): CloudBaseResponse =
        execute("POST", Request.Builder().url("$BASE_URL$path").post(gson.toJson(params).toRequestBody(JSON)), token)

    suspend fun put(path: String, params: Map<String, Any?> = emptyMap(), token: String? = null): CloudBaseResponse =
        execute("PUT", Request.Builder().url("$BASE_URL$path").put(gson.toJson(params).toRequestBody(JSON)), token)

    suspend fun delete(path: String, token: String? = null): CloudBaseResponse =
        execute("DELETE", Request.Builder().url("$BASE_URL$path").delete(), token)

    private suspend fun execute(method: String, builder: Request.Builder, token: String?): CloudBaseResponse =
        withContext(Dispatchers.IO) {
            if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
            try {
                httpClient.newCall(builder.build()).execute().use { response ->
                    val rawBody = response.body?.string().orEmpty()
                    Log.d(TAG, "$method ${response.request.url.encodedPath} HTTP ${response.code}")
                    val parsed = runCatching { gson.fromJson(rawBody, CloudBaseResponse::class.java) }.getOrNull()
                    parsed ?: CloudBaseResponse(code = response.code, message = "HTTP ${response.code}: ${rawBody.take(200)}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "$method failed: ${e.message}")
                CloudBaseResponse(code = -1, message = e.message ?: "网络异常")
            }
        }
}
