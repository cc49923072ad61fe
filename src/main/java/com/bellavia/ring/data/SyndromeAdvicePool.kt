/*
 * Holds advice text as several string lists plus one string-keyed map of lists.
 */
package com.bellavia.ring.data

data class SyndromeAdvicePool(
    val bellavia: List<String>,
    val sishi: Map<String, List<String>>,
    val shichen: List<String>,
    val yinshan: List<String>,
    val daoyin: List<String>
)
