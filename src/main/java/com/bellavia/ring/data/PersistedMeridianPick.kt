package com.bellavia.ring.data

/** 已保存的穴位与刮痧路线选择 */
data class PersistedMeridianPick(val acupointNames: List<String>, val guashaRouteName: String?)
