// Stand-in for the ring vendor SDK's com.lm.sdk.inter.IHeartListener: answers of the simulated
// ring to LmAPI.GET_HEART_ROTA (heart rate, HRV, stress and temperature measurement).
package com.lm.sdk.inter;

public interface IHeartListener {
    /** Measurement progress in percent. */
    void progress(int progress);

    /** One packet of PPG samples, comma-separated. */
    void waveformData(byte seq, byte number, String waveData);

    void rriData(byte seq, byte number, String data);

    /** temp is in hundredths of a degree Celsius (3650 = 36.50 °C). */
    void resultData(int heart, int heartRota, int yaLi, int temp);

    void resultDataSHOUSHI(int heart, int bloodOxygen);

    void error(int code);

    void success();

    void stop();
}
