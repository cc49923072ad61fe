// Stand-in for the ring vendor SDK's Bluetooth helper com.lm.sdk.utils.BLEUtils: scanning for,
// connecting to and disconnecting from the simulated ring (com.lm.sdk.SimulatedRing). Connection
// progress is answered through the IResponseListeners registered with LmAPI.addWLSCmdListener
// (lmBleConnecting, lmBleConnectionSucceeded 2 then 7, appConnect with the battery,
// lmBleConnectionFailed).
package com.lm.sdk.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.lm.sdk.SimulatedRing;

public class BLEUtils {
    /** Title of the SDK's connection notification. */
    public static String contentTitle;
    private static boolean connecting;
    private static boolean getToken;

    /** Reports the ring to callback on the main looper when it is in range. */
    public static void startLeScan(Context context, BluetoothAdapter.LeScanCallback callback) {
        SimulatedRing.startScan(context, callback);
    }

    public static void stopLeScan(Context context, BluetoothAdapter.LeScanCallback callback) {
        SimulatedRing.stopScan();
    }

    public static void connect(Context context, BluetoothDevice device) {
        SimulatedRing.connect(device);
    }

    /** Drops the link without a callback. */
    public static void disconnect(Context context) {
        SimulatedRing.disconnect();
    }

    /** Set by the app while a connection is being made. */
    public static void setConnecting(boolean value) {
        connecting = value;
    }

    /** Set by the app once the session handshake (connection code 7) is done. */
    public static void setGetToken(boolean value) {
        getToken = value;
    }
}
