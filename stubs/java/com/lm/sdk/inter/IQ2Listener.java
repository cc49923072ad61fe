// Stand-in for the ring vendor SDK's com.lm.sdk.inter.IQ2Listener: answers of the simulated ring
// to LmAPI.GET_HEART_Q2 (blood oxygen measurement).
package com.lm.sdk.inter;

public interface IQ2Listener {
    void progress(int progress);

    void waveformData(byte seq, byte number, String waveData);

    /** temp is in hundredths of a degree Celsius. */
    void resultData(int heart, int bloodOxygen, int temp);

    void error(int code);

    void success();
}
