/*
 * Describes one numbered route's tonify and purge methods, when each suits, and a safety note.
 */
package com.bellavia.ring.data

data class GuashaItem(
    val itemNo: Int = 0,
    val routeName: String = "",
    val tonifyMethod: String = "",
    val tonifySuitable: String = "",
    val purgeMethod: String = "",
    val purgeSuitable: String = "",
    val safetyNote: String = ""
)
