// Stand-in for the ring vendor SDK's com.lm.sdk.mode.HistoryDataBean: one history record the
// simulated ring returns from READ_HISTORY. The app reads time, temperatureData and sleepType
// through getters and the other readings by field name.
package com.lm.sdk.mode;

public class HistoryDataBean {
    /** Epoch seconds. */
    private final long time;
    private final int heartRate;
    private final int hrv;
    private final int stressIndex;
    private final int bloodOxygen;
    private final int stepCount;
    private final int sleepType;
    /** Degrees Celsius as text, e.g. "36.5"; null when the record has no temperature. */
    private final String temperatureData;

    public HistoryDataBean(long time, int heartRate, int hrv, int stressIndex, int bloodOxygen,
                           int stepCount, int sleepType, String temperatureData) {
        this.time = time;
        this.heartRate = heartRate;
        this.hrv = hrv;
        this.stressIndex = stressIndex;
        this.bloodOxygen = bloodOxygen;
        this.stepCount = stepCount;
        this.sleepType = sleepType;
        this.temperatureData = temperatureData;
    }

    public long getTime() {
        return time;
    }

    public int getSleepType() {
        return sleepType;
    }

    public String getTemperatureData() {
        return temperatureData;
    }
}
