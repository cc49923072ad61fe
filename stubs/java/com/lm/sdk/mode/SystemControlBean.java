// Stand-in for the ring vendor SDK's com.lm.sdk.mode.SystemControlBean: the state the simulated
// ring reports when the app connects (IResponseListener.appConnect).
package com.lm.sdk.mode;

public class SystemControlBean {
    private final byte battery;
    private final String firmwareVersion;

    public SystemControlBean(byte battery, String firmwareVersion) {
        this.battery = battery;
        this.firmwareVersion = firmwareVersion;
    }

    /** 0..100 percent, 101 charging, 102 full. */
    public byte getBattery() {
        return battery;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }
}
