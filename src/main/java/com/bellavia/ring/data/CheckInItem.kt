/*
 * One labelled check-in entry, flagged by whether it has been done.
 */
package com.bellavia.ring.data

data class CheckInItem(
    val label: String,
    val done: Boolean,
)
