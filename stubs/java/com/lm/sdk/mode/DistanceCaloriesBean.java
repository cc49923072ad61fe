// Stand-in for the ring vendor SDK's com.lm.sdk.mode.DistanceCaloriesBean: the result of
// LogicalApi.calculateDistance.
package com.lm.sdk.mode;

public class DistanceCaloriesBean {
    /** Metres. */
    private final double distance;
    private final double kcal;

    public DistanceCaloriesBean(double distance, double kcal) {
        this.distance = distance;
        this.kcal = kcal;
    }

    public double getDistance() {
        return distance;
    }

    public double getKcal() {
        return kcal;
    }
}
