// Stand-in for the ring vendor SDK's command API com.lm.sdk.LmAPI: each command goes to the
// simulated ring (SimulatedRing), which answers asynchronously on the main looper through the
// listener passed in or the IResponseListeners registered here.
package com.lm.sdk;

import android.content.Context;
import android.util.Log;

import com.lm.sdk.inter.IHeartListener;
import com.lm.sdk.inter.IHistoryListener;
import com.lm.sdk.inter.IQ2Listener;
import com.lm.sdk.inter.IResponseListener;

public class LmAPI {
    private static final String TAG = "LmAPI";
    private static boolean debug;

    /** The simulated ring needs no setup; scans take their context from BLEUtils.startLeScan. */
    public static void init(Context context) {
    }

    public static void setDebug(boolean value) {
        debug = value;
    }

    private static void log(String command) {
        if (debug) Log.d(TAG, command);
    }

    /** Registers the listener of owner for the ring's answers, replacing an earlier one. */
    public static void addWLSCmdListener(Context owner, IResponseListener listener) {
        SimulatedRing.addListener(owner, listener);
    }

    public static void removeWLSCmdListener(Context owner) {
        SimulatedRing.removeListener(owner);
    }

    /** Heart rate, HRV, stress and temperature over durationSec seconds, with PPG packets. */
    public static void GET_HEART_ROTA(byte mode, byte durationSec, IHeartListener listener) {
        log("GET_HEART_ROTA(" + mode + ", " + durationSec + ")");
        SimulatedRing.heartRate(durationSec & 0xFF, listener);
    }

    public static void STOP_HEART() {
        log("STOP_HEART");
        SimulatedRing.stopHeart();
    }

    /** Blood oxygen; waveForm 1 also sends the PPG packets. */
    public static void GET_HEART_Q2(byte waveForm, IQ2Listener listener) {
        log("GET_HEART_Q2(" + waveForm + ")");
        SimulatedRing.bloodOxygen(waveForm != 0, listener);
    }

    public static void STOP_Q2() {
        log("STOP_Q2");
        SimulatedRing.stopQ2();
    }

    /** History records stored after startSec (epoch seconds). */
    public static void READ_HISTORY(byte type, long startSec, IHistoryListener listener) {
        log("READ_HISTORY(" + type + ", " + startSec + ")");
        SimulatedRing.readHistory(startSec, listener);
    }

    public static void STEP_COUNTING() {
        log("STEP_COUNTING");
        SimulatedRing.stepCounting();
    }

    /** Interval of the ring's own periodic collection. */
    public static void SET_COLLECTION(int seconds) {
        log("SET_COLLECTION(" + seconds + ")");
        SimulatedRing.setCollection();
    }

    public static void SYNC_TIME() {
        log("SYNC_TIME");
        SimulatedRing.syncTime();
    }

    /** Offset from UTC in hours; the ring sends no answer. */
    public static void SYNC_TIME_ZONE(byte zone) {
        log("SYNC_TIME_ZONE(" + zone + ")");
    }

    public static void Set_BlueTooth_Name(String name) {
        log("Set_BlueTooth_Name(" + name + ")");
        SimulatedRing.setName(name);
    }
}
