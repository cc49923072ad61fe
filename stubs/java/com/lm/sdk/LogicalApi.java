// Stand-in for the ring vendor SDK's com.lm.sdk.LogicalApi: local step distance and calories.
package com.lm.sdk;

import com.lm.sdk.mode.DistanceCaloriesBean;

public class LogicalApi {
    /**
     * Stride = 0.415 x height; walking energy ~ weight (kg) x distance (km) x 1.036 kcal.
     */
    public static DistanceCaloriesBean calculateDistance(int steps, double heightCm, double weightKg) {
        double metres = steps * heightCm * 0.415 / 100.0;
        return new DistanceCaloriesBean(metres, weightKg * metres / 1000.0 * 1.036);
    }
}
