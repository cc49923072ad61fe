package com.bellavia.ring.data

/**
 * 证型定向经络建议（穴位 + 刮痧路线）。
 */
data class SyndromeMeridianAdvice(
    val syndrome: String = "",
    val organSystem: String = "",
    val defaultMethod: String = "",
    val acupointImageKeys: List<String> = emptyList(),
    val acupoints: List<AcupointItem> = emptyList(),
    val guasha: List<GuashaItem> = emptyList()
)
