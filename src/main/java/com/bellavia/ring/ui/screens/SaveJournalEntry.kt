/*
 * Posts one journal entry to the backend diary endpoint using the given token, and discards any
 * Exception the request throws.
 */
package com.bellavia.ring.ui.screens

import com.bellavia.ring.data.JournalEntry
import com.bellavia.ring.data.network.BackendApiClient

internal suspend fun saveJournalEntry(
    todayStr: String,
    moodLabel: String,
    moodEmoji: String,
    newEntry: JournalEntry,
    token: String,
) {
    try {
        // From the entry itself, only its text is sent; the date, fixed type and mood come from
        // the separate parameters.
        BackendApiClient.post(
            "/api/diary/entries",
            mapOf(
                "entryDate" to todayStr,
                "entryType" to "journal",
                "mood" to moodLabel,
                "moodEmoji" to moodEmoji,
                "content" to newEntry.text,
            ),
            token,
        )
    } catch (e: Exception) {
        // Upload failures are ignored
    }
}
