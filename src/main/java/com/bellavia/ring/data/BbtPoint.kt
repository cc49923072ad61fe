/*
 * One reading: a date string, a Float temperature and an integer cd.
 */
package com.bellavia.ring.data

data class BbtPoint(val date: String, val temp: Float, val cd: Int)
