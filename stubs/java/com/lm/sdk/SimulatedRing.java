// Stand-in for the health ring behind the vendor SDK com.lm.sdk (the SDK and the device can't be
// had): one simulated ring that LmAPI and BLEUtils drive. It is found by scans, connects, and
// answers commands asynchronously on the main looper through the same listeners the SDK uses.
// Its readings come from a settings file a tester writes: the properties file named by the system
// property bellavia.ring.config (default stubs/ring.properties); any key can be overridden by the
// system property bellavia.ring.<key>. A missing reading is sent as 0 (no reading).
package com.lm.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.lm.sdk.inter.IHeartListener;
import com.lm.sdk.inter.IHistoryListener;
import com.lm.sdk.inter.IQ2Listener;
import com.lm.sdk.inter.IResponseListener;
import com.lm.sdk.mode.HistoryDataBean;
import com.lm.sdk.mode.SystemControlBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

public final class SimulatedRing {
    private static final String TAG = "SimulatedRing";
    /** Android GATT status codes: connect failure, and link supervision timeout (link lost). */
    private static final int GATT_ERROR = 133;
    private static final int LINK_LOST = 8;
    /** Connection succeeded: 2 when the link is up, 7 when the session handshake is done. */
    private static final int LINK_UP = 2;
    private static final int SESSION_READY = 7;
    /** Error code of a measurement or history command sent with no link. */
    private static final int NOT_CONNECTED = -1;

    private static final Object SCAN = new Object();
    private static final Object LINK = new Object();
    private static final Object HEART = new Object();
    private static final Object Q2 = new Object();

    /** Relative history times (history.N.minutesAgo) count back from when the ring started. */
    private static final long STARTED_SEC = System.currentTimeMillis() / 1000L;

    private static final Map<Object, IResponseListener> listeners = new LinkedHashMap<>();
    private static Handler handler;
    private static Properties fileSettings = new Properties();
    private static File settingsFile;
    private static long settingsModified;

    private static volatile BluetoothDevice connected;
    private static volatile String renamed;
    private static volatile IHeartListener heartListener;

    private SimulatedRing() {
    }

    // ── settings ──

    /** The value of key: system property bellavia.ring.key, else the settings file, else null. */
    public static synchronized String setting(String key) {
        String value = System.getProperty("bellavia.ring." + key);
        if (value != null) return value.trim();
        File file = new File(System.getProperty("bellavia.ring.config", "stubs/ring.properties"));
        if (!file.equals(settingsFile) || file.lastModified() != settingsModified) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                props.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.w(TAG, "ring settings not readable: " + file + " (" + e.getMessage() + ")");
            }
            fileSettings = props;
            settingsFile = file;
            settingsModified = file.lastModified();
        }
        value = fileSettings.getProperty(key);
        return value == null ? null : value.trim();
    }

    static int intSetting(String key) {
        String value = setting(key);
        return value == null || value.isEmpty() ? 0 : (int) Math.round(Double.parseDouble(value));
    }

    static boolean boolSetting(String key) {
        return Boolean.parseBoolean(setting(key));
    }

    /** Milliseconds of one simulated second (tickMs; 1000 when not set). */
    private static long tick() {
        String value = setting("tickMs");
        return value == null || value.isEmpty() ? 1000L : Long.parseLong(value);
    }

    /** Temperature in hundredths of a degree, as the ring reports it (36.5 °C -> 3650). */
    private static int temperatureRaw(String key) {
        String value = setting(key);
        return value == null || value.isEmpty() ? 0 : (int) Math.round(Double.parseDouble(value) * 100);
    }

    /** battery 0..100, or 101 while charging and 102 once charged full. */
    private static byte batteryCode() {
        int level = intSetting("battery");
        if (boolSetting("charging")) return (byte) (level >= 100 ? 102 : 101);
        return (byte) level;
    }

    // ── dispatch on the main looper ──

    private static synchronized Handler handler() {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    private static void at(Object token, long delayMs, Runnable action) {
        handler().postAtTime(action, token, SystemClock.uptimeMillis() + delayMs);
    }

    private static void cancel(Object token) {
        handler().removeCallbacksAndMessages(token);
    }

    private static void toListeners(Object token, long delayMs, Consumer<IResponseListener> call) {
        at(token, delayMs, () -> {
            List<IResponseListener> targets;
            synchronized (listeners) {
                targets = new ArrayList<>(listeners.values());
            }
            for (IResponseListener l : targets) {
                if (l != null) call.accept(l);
            }
        });
    }

    static void addListener(Object owner, IResponseListener listener) {
        synchronized (listeners) {
            listeners.put(owner, listener);
        }
    }

    static void removeListener(Object owner) {
        synchronized (listeners) {
            listeners.remove(owner);
        }
    }

    // ── scanning and the link ──

    /** The ring as a Bluetooth device with its configured address and current name. */
    private static BluetoothDevice device(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return named(manager.getAdapter().getRemoteDevice(setting("mac")));
    }

    private static BluetoothDevice named(BluetoothDevice device) {
        // Under Robolectric (the app's host) a device's name is kept by its shadow.
        try {
            Object shadow = Class.forName("org.robolectric.shadow.api.Shadow")
                    .getMethod("extract", Object.class).invoke(null, device);
            shadow.getClass().getMethod("setName", String.class).invoke(shadow, name());
        } catch (ReflectiveOperationException | LinkageError e) {
            Log.w(TAG, "device name not set: " + e);
        }
        return device;
    }

    private static String name() {
        return renamed != null ? renamed : setting("name");
    }

    /** Advertising data: the complete local name (AD type 0x09). */
    private static byte[] advertisement() {
        byte[] name = String.valueOf(name()).getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09;
        System.arraycopy(name, 0, record, 2, name.length);
        return record;
    }

    /** After one simulated second the ring, when in range (inRange), is reported once. */
    public static void startScan(Context context, BluetoothAdapter.LeScanCallback callback) {
        cancel(SCAN);
        at(SCAN, tick(), () -> {
            if (boolSetting("inRange")) callback.onLeScan(device(context), intSetting("rssi"), advertisement());
        });
    }

    public static void stopScan() {
        cancel(SCAN);
    }

    public static void connect(BluetoothDevice target) {
        cancel(LINK);
        connected = null;
        toListeners(LINK, 0, l -> l.lmBleConnecting(0));
        at(LINK, tick(), () -> {
            if (!boolSetting("inRange") || !target.getAddress().equalsIgnoreCase(setting("mac"))) {
                toListeners(LINK, 0, l -> l.lmBleConnectionFailed(GATT_ERROR));
                return;
            }
            connected = named(target);
            toListeners(LINK, 0, l -> l.lmBleConnectionSucceeded(LINK_UP));
            toListeners(LINK, tick() / 2, l -> l.lmBleConnectionSucceeded(SESSION_READY));
            toListeners(LINK, tick() / 2, l -> l.appConnect(new SystemControlBean(batteryCode(), setting("firmware"))));
            scheduleBatteryPush();
        });
    }

    /** While connected, battery_push every batteryPushSeconds (not sent when 0 or unset). */
    private static void scheduleBatteryPush() {
        int seconds = intSetting("batteryPushSeconds");
        if (seconds <= 0) return;
        at(LINK, seconds * tick(), () -> {
            if (!linkUp()) return;
            toListeners(LINK, 0, l -> l.battery_push((byte) 0, batteryCode()));
            scheduleBatteryPush();
        });
    }

    public static void disconnect() {
        cancel(LINK);
        cancel(HEART);
        cancel(Q2);
        connected = null;
        heartListener = null;
    }

    /** True while connected; a ring gone out of range (inRange=false) drops the link here. */
    private static boolean linkUp() {
        if (connected == null) return false;
        if (boolSetting("inRange")) return true;
        disconnect();
        toListeners(LINK, 0, l -> l.lmBleConnectionFailed(LINK_LOST));
        return false;
    }

    // ── commands ──

    /** Packet seq of PPG samples: ppgPerSecond values taken in turn from ppg, cycling. */
    private static String ppgPacket(int seq) {
        String[] samples = String.valueOf(setting("ppg")).split(",");
        int perPacket = intSetting("ppgPerSecond");
        StringBuilder packet = new StringBuilder();
        for (int i = 0; i < perPacket; i++) {
            if (i > 0) packet.append(',');
            packet.append(samples[((seq - 1) * perPacket + i) % samples.length].trim());
        }
        return packet.toString();
    }

    static void heartRate(int seconds, IHeartListener listener) {
        cancel(HEART);
        if (!linkUp()) {
            at(HEART, 0, () -> listener.error(NOT_CONNECTED));
            return;
        }
        heartListener = listener;
        int total = Math.max(1, seconds);
        long tick = tick();
        for (int s = 1; s <= total; s++) {
            int second = s;
            at(HEART, second * tick, () -> {
                listener.waveformData((byte) second, (byte) intSetting("ppgPerSecond"), ppgPacket(second));
                listener.progress(second * 100 / total);
            });
        }
        at(HEART, total * tick, () -> {
            heartListener = null;
            listener.resultData(intSetting("heartRate"), intSetting("hrv"), intSetting("stress"),
                    temperatureRaw("temperature"));
            listener.success();
        });
    }

    static void stopHeart() {
        cancel(HEART);
        IHeartListener listener = heartListener;
        heartListener = null;
        if (listener != null) at(HEART, 0, listener::stop);
        toListeners(HEART, 0, l -> l.stopHeart((byte) 0));
    }

    /** Blood oxygen over spo2Seconds simulated seconds; PPG packets only when waveForm is set. */
    static void bloodOxygen(boolean waveForm, IQ2Listener listener) {
        cancel(Q2);
        if (!linkUp()) {
            at(Q2, 0, () -> listener.error(NOT_CONNECTED));
            return;
        }
        int total = Math.max(1, intSetting("spo2Seconds"));
        long tick = tick();
        for (int s = 1; s <= total; s++) {
            int second = s;
            at(Q2, second * tick, () -> {
                if (waveForm) {
                    listener.waveformData((byte) second, (byte) intSetting("ppgPerSecond"), ppgPacket(second));
                }
                listener.progress(second * 100 / total);
            });
        }
        at(Q2, total * tick, () -> {
            listener.resultData(intSetting("heartRate"), intSetting("spo2"), temperatureRaw("temperature"));
            listener.success();
        });
    }

    static void stopQ2() {
        cancel(Q2);
        toListeners(Q2, 0, l -> l.stopQ2((byte) 0));
    }

    /**
     * Records history.1, history.2, ... (until one has neither time nor minutesAgo) stored after
     * startSec, oldest first. Keys per record: time (epoch seconds) or minutesAgo, heartRate, hrv,
     * stress, spo2, steps, temperature (°C), sleepType.
     */
    static void readHistory(long startSec, IHistoryListener listener) {
        if (!linkUp()) {
            at(LINK, 0, () -> listener.error(NOT_CONNECTED));
            return;
        }
        List<HistoryDataBean> records = new ArrayList<>();
        for (int n = 1; ; n++) {
            String key = "history." + n + ".";
            String time = setting(key + "time");
            String minutesAgo = setting(key + "minutesAgo");
            if (time == null && minutesAgo == null) break;
            long sec = time != null ? Long.parseLong(time) : STARTED_SEC - 60L * Long.parseLong(minutesAgo);
            if (sec <= startSec) continue;
            records.add(new HistoryDataBean(sec, intSetting(key + "heartRate"), intSetting(key + "hrv"),
                    intSetting(key + "stress"), intSetting(key + "spo2"), intSetting(key + "steps"),
                    intSetting(key + "sleepType"), setting(key + "temperature")));
        }
        records.sort((a, b) -> Long.compare(a.getTime(), b.getTime()));
        if (records.isEmpty()) {
            at(LINK, 0, listener::noNewDataAvailable);
            return;
        }
        for (int i = 0; i < records.size(); i++) {
            HistoryDataBean record = records.get(i);
            double percent = 100.0 * (i + 1) / records.size();
            at(LINK, 0, () -> listener.progress(percent, record));
        }
        at(LINK, 0, listener::success);
    }

    /** The configured step count, little-endian, to stepCount. */
    static void stepCounting() {
        if (!linkUp()) return;
        int steps = intSetting("steps");
        byte[] bytes = {(byte) steps, (byte) (steps >> 8), (byte) (steps >> 16), (byte) (steps >> 24)};
        toListeners(LINK, 0, l -> l.stepCount(bytes));
    }

    static void setCollection() {
        if (!linkUp()) return;
        toListeners(LINK, 0, l -> l.setCollection((byte) 0));
    }

    /** The ring takes the phone's time and answers with it (epoch seconds, little-endian). */
    static void syncTime() {
        if (!linkUp()) return;
        long now = System.currentTimeMillis() / 1000L;
        byte[] time = new byte[4];
        for (int i = 0; i < 4; i++) time[i] = (byte) (now >> (8 * i));
        toListeners(LINK, 0, l -> l.syncTime((byte) 0, time));
    }

    /** Renames the ring; scans report the new name from then on. */
    static void setName(String name) {
        if (!linkUp()) return;
        renamed = name;
        toListeners(LINK, 0, l -> l.setBlueToolName((byte) 0));
    }
}
