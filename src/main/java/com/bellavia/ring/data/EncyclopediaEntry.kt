/*
 * Pairs a title with body text, which defaults to an empty string.
 */
package com.bellavia.ring.data

data class EncyclopediaEntry(
    val title: String,
    val content: String = ""
)
