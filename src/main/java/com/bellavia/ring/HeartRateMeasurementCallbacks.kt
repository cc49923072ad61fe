package com.bellavia.ring

/**
 * 心率测量回调接口
 */
interface HeartRateMeasurementCallbacks {
    /** 测量进度 (0~100) */
    fun onProgress(percent: Int)

    /** 心率波形数据推送，默认不处理 */
    fun onWaveformData(seq: Byte, number: Byte, waveData: String?) {}

    /** 心率 + 完整体征数据 */
    fun onResult(heartRate: Int, hrv: Int, stress: Int, tempRaw: Int)

    /** 心率 + 血氧数据 */
    fun onResultWithOxygen(heartRate: Int, bloodOxygen: Int)

    /** 测量停止 */
    fun onStop()

    /** 测量成功完成 */
    fun onSuccess()

    /** 发生错误，[code] 为错误码 */
    fun onError(code: Int)
}
