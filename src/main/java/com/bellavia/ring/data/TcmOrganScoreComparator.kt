/*
 * Sorts entries by their key's score in AppState.tcmOrganAiScores, highest first.
 */
package com.bellavia.ring.data

class TcmOrganScoreComparator : Comparator<Map.Entry<String, Float>> {
    override fun compare(first: Map.Entry<String, Float>, second: Map.Entry<String, Float>): Int {
        // Arguments are swapped for descending order; missing scores count as 0, and entry values
        // are ignored.
        return compareValues(
            AppState.tcmOrganAiScores?.get(second.key) ?: 0f,
            AppState.tcmOrganAiScores?.get(first.key) ?: 0f
        )
    }
}
