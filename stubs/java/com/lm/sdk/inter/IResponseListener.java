// Stand-in for the ring vendor SDK's com.lm.sdk.inter.IResponseListener (the vendor SDK can't be had):
// the callbacks the simulated ring (com.lm.sdk.SimulatedRing) sends to every listener registered
// with LmAPI.addWLSCmdListener. Members are those the app's RingResponseListener overrides.
package com.lm.sdk.inter;

import com.lm.sdk.mode.SystemControlBean;

public interface IResponseListener {
    void lmBleConnecting(int code);

    void lmBleConnectionSucceeded(int code);

    void lmBleConnectionFailed(int code);

    void timeOut();

    /** status 0 = value is the battery level (0..100, 101 charging, 102 full). */
    void battery(byte status, byte value);

    void battery_push(byte status, byte value);

    /** Little-endian step count. */
    void stepCount(byte[] bytesToInt);

    void appConnect(SystemControlBean systemControlBean);

    void appBind(SystemControlBean systemControlBean);

    void appRefresh(SystemControlBean systemControlBean);

    void SystemControl(SystemControlBean systemControlBean);

    void getSerialNum(byte[] serial);

    void setSerialNum(byte data);

    void getUserInfo(int sex, int height, int weight, int age);

    void setUserInfo(byte result);

    void onSport(int type, byte[] data);

    void BPwaveformData(byte seq, byte number, String waveDate);

    void CONTROL_AUDIO(int seq, byte[] bytes);

    void GET_CONTROL_AUDIO_ADPCM(byte pcmType);

    void SET_AUDIO_ADPCM_AUDIO(byte result);

    void TOUCH_AUDIO_FINISH_XUN_FEI();

    void setAudio(short totalLength, int index, byte[] audioData);

    void GET_ECG(byte[] bytes);

    void GET_HID(byte touch, byte gesture, byte system);

    void GET_HID_CODE(byte[] bytes);

    void SET_HID(byte result);

    void syncTime(byte datum, byte[] time);

    void reset(byte[] data);

    void setCollection(byte result);

    void getCollection(byte[] data);

    void VERSION(byte type, String version);

    void setBlueToolName(byte data);

    void readBlueToolName(byte len, String name);

    void motionCalibration(byte sport_count);

    void saveData(String str_data);

    void stopRealTimeBP(byte isSend);

    void stopBloodPressure(byte data);

    void stopHeart(byte data);

    void stopQ2(byte data);

    void breathLight(byte time);

    void clearStepCount(byte data);

    void cleanHistory(byte data);
}
