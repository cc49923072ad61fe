package com.bellavia.ring.sdk

/**
 * Runs the automatic blood-oxygen check after the app returns to the foreground.
 */
internal suspend fun RingSDK.handleForegroundResume() {
    // triggerAutoBloodOxygenIfNeeded decides whether a check runs; the label only names the
    // trigger.
    triggerAutoBloodOxygenIfNeeded("foreground-resume")
}
