package com.bellavia.ring.testutil

import com.google.gson.Gson
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

/**
 * 测试用：每个 JVM 启动一次后端替身 stubs/backend/server.py（127.0.0.1 空闲端口），
 * 把系统属性 bellavia.backend.url 指向它，JVM 退出时结束进程。服务端日志写到 target/backend-stand-in.log。
 */
object BackendStandIn {
    private val gson = Gson()
    private const val STARTED = "bellavia.backend.standin"

    /** 替身的基地址；首次读取时启动并设置 bellavia.backend.url */
    val url: String by lazy { launch() }

    /** 确保替身已启动，返回基地址 */
    fun start(): String = url

    // Robolectric 的每个沙箱类加载器各有一份本对象，系统属性记下已启动的地址，整个 JVM 只启动一次
    @Synchronized
    private fun launch(): String {
        // A later loader finds the address here and only points bellavia.backend.url at it again.
        System.getProperty(STARTED)?.let { return it.also { System.setProperty("bellavia.backend.url", it) } }
        val log = File("target/backend-stand-in.log").apply { parentFile.mkdirs() }
        val process = ProcessBuilder("python3", "stubs/backend/server.py", "--port", "0")
            .redirectError(ProcessBuilder.Redirect.appendTo(log))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Blocks until the server prints its first line; null means the process closed its output.
        val first = process.inputStream.bufferedReader().readLine()
            ?: error("backend stand-in did not start, see ${log.absolutePath}")
        val base = "http://127.0.0.1:${first.removePrefix("PORT ").trim()}"
        System.setProperty(STARTED, base)
        System.setProperty("bellavia.backend.url", base)
        return base
    }

    /** 最近一次发给该手机号、尚未用掉的短信验证码 */
    fun lastSmsCode(phone: String): String? = debug("sms", phone)?.get("code") as? String

    /** 把该手机号设为医生账号（没有则创建） */
    fun makeDoctor(phone: String) { debug("make-doctor", phone) }

    /** 替身为该手机号保存的全部数据（推送 token、偏好、记录等）；没有该用户时为 null */
    fun userState(phone: String): Map<*, *>? = debug("user", phone)

    /** 发布一个新版本，升级检查 /api/common/appUpgradeInfo 随后返回它（安装包由替身提供下载） */
    fun publishRelease(appPackage: String, appVersion: String, forceUpdate: Boolean = false): Map<*, *>? =
        call("release", gson.toJson(mapOf("app_package" to appPackage, "appVersion" to appVersion, "forceUpdate" to forceUpdate)))

    private fun debug(name: String, phone: String): Map<*, *>? =
        call("$name?phone=${URLEncoder.encode(phone, "UTF-8")}", null)

    private fun call(path: String, json: String?): Map<*, *>? {
        val conn = URI("$url/__stand-in/$path").toURL().openConnection() as HttpURLConnection
        // Without a body, the connection keeps its default GET method.
        if (json != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(json.toByteArray()) }
        }
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        // Gson reads the body into a Map. data is returned only when it is a JSON object,
        // otherwise null.
        return gson.fromJson(body, Map::class.java)["data"] as? Map<*, *>
    }
}
