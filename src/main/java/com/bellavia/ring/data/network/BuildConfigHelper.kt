package com.bellavia.ring.data.network

/** 运行期调试开关（控制网络日志级别等） */
object BuildConfigHelper {
    @Volatile
    private var debug = false

    fun setDebug(value: Boolean) {
        debug = value
    }

    fun isDebug(): Boolean = debug
}
