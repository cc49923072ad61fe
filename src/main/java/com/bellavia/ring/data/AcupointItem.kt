/*
 * Holds one acupoint record as text fields plus a number, all defaulted so an empty instance needs
 * no arguments.
 */
package com.bellavia.ring.data

data class AcupointItem(
    val itemNo: Int = 0,
    val acupointName: String = "",
    val acupointType: String = "",
    val mainUse: String = "",
    val tonifyMethod: String = "",
    val tonifySuitable: String = "",
    val purgeMethod: String = "",
    val purgeSuitable: String = "",
    val safetyNote: String = "",
    val imageKey: String = "",
)
