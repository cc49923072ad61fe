/*
 * One income entry with an id, a date string, a type, a description and an integer amount.
 */
package com.bellavia.ring.data

data class IncomeRecord(
    val id: String,
    val date: String,
    val type: IncomeType,
    val description: String,
    val amount: Int
)
