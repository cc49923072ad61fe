package com.bellavia.ring.data

/**
 * TCM organ scan and vital scan keep separate last-scan timestamps.
 * The one-time migration copies the legacy shared timestamp to the vital key.
 */
object TcmVitalScanCooldown {
    const val TCM_ORGAN_LAST_SCAN = "tcm_last_scan_time"
    const val VITAL_LAST_SCAN = "vital_last_scan_time"

    private const val MIGRATION_FLAG = "tcm_vital_scan_cooldown_split_v1"

    fun ensureSplitMigration() {
        if (LocalCache.get(MIGRATION_FLAG) == "1") return
        val legacy = LocalCache.get(TCM_ORGAN_LAST_SCAN)?.toLongOrNull() ?: 0L
        // Never overwrites an existing vital timestamp; a missing or unparsable legacy value is
        // skipped.
        if (legacy > 0L && LocalCache.get(VITAL_LAST_SCAN) == null) {
            LocalCache.put(VITAL_LAST_SCAN, legacy.toString())
        }
        // Set even when nothing was copied, so later calls return early.
        LocalCache.put(MIGRATION_FLAG, "1")
    }
}
