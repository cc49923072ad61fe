package com.bellavia.ring.data

/**
 * 用户选中的健康建议。
 */
data class SelectedHealthAdvice(
    val syndrome: String,
    val bellavia: String,
    val sishi: String,
    val shichen: String,
    val yinshan: String,
    val daoyin: String,
)
