/*
 * Sends form-encoded POST requests to paths under the shared backend base URL on the IO dispatcher
 * and turns every outcome into a CloudBaseResponse. postForm drops null body values, sends the
 * rest as text with an X-App-Package header, and runs them through one lazily built OkHttpClient
 * that logs full bodies only in debug builds.
 */
package com.bellavia.ring.data.network

import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

/**
 * AppUpgradeApiClient — 轻量 HTTP 调用层
 *
 * 统一处理：BASE_URL 拼接、X-App-Package header、日志。直接使用 OkHttp 发送 POST。
 */
object AppUpgradeApiClient {
  private const val TAG = "AppUpgradeApiClient"

  /** CloudBase HTTP 端点基地址 */
  val BASE_URL: String get() = BackendApiClient.BASE_URL

  @Suppress("UNCHECKED_CAST")
  private val gson = Gson()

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

  private const val APP_PACKAGE = ""

  /**
   * POST + form-urlencoded 到云托管端点，自动拼接 BASE_URL + path。
   */
  suspend fun postForm(
    path: String,
    @Suppress("UNCHECKED_CAST") body: Map<String, Any?>,
  ): CloudBaseResponse = withContext(Dispatchers.IO) {
    // The path is appended directly, so it must supply any separator it needs.
    val url = "$BASE_URL$path"
    val formBody = FormBody.Builder().apply {
      body.forEach { (key, value) -> value?.let { add(key, it.toString()) } }
    }.build()

    val request = Request.Builder()
      .url(url)
      .post(formBody)
      .header("X-App-Package", APP_PACKAGE)
      .build()

    try {
      val response = httpClient.newCall(request).execute()
      // The body is read once here and reused for the log line, the error message and parsing; a
      // missing body becomes "{}".
      val rawBody = response.body?.string() ?: "{}"
      Log.d(TAG, "POST $path HTTP ${response.code} body=$rawBody")

      // A non-2xx status becomes a response carrying that status code and the first 200 characters
      // of the body.
      if (!response.isSuccessful) {
        return@withContext CloudBaseResponse(
          code = response.code,
          message = "HTTP ${response.code}: ${rawBody.take(200)}"
        )
      }

      gson.fromJson(rawBody, CloudBaseResponse::class.java)
    } catch (e: Exception) {
      // Anything thrown inside the try, including a Gson parse failure, becomes code -1 with the
      // exception message.
      Log.e(TAG, "POST $path${e.message}", e)
      CloudBaseResponse(code = -1, message = "${e.message}")
    }
  }
}
