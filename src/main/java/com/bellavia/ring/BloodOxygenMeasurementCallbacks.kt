package com.bellavia.ring

/**
 * 血氧测量回调接口
 */
interface BloodOxygenMeasurementCallbacks {
    /** 测量进度 (0~100) */
    fun onProgress(percent: Int)

    /** 心率 + 血氧结果 */
    fun onResult(heartRate: Int, bloodOxygen: Int, tempRaw: Int)

    /** 血氧波形数据推送，默认不处理 */
    fun onWaveformData(seq: Byte, number: Byte, waveData: String?) {}

    /** 测量成功 */
    fun onSuccess()

    /** 发生错误，[code] 为错误码 */
    fun onError(code: Int)
}
