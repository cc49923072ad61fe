/*
 * Defines the app's fixed color constants as top-level Compose Color values in 0xAARRGGBB form,
 * all with full alpha. The base Tcm colors fill the Material scheme built in Theme.kt. The
 * reminder, Zhiji, cycle-phase, Stone, Slate, Indigo and Pink colors are not part of that scheme.
 * Alias and lowercase names add no new colors: each takes its value from a color declared above
 * it, so editing a base value changes every name that points to it.
 */
package com.bellavia.ring.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Base palette. TcmPrimary, TcmSecondary, TcmAccent, TcmBackground, TcmCardBg and the two text
 * colors fill LightColorScheme in Theme.kt, and TcmBackground also sets the status bar color
 * there.
 */
val TcmPrimary = Color(0xFFC79A6B)
val TcmSecondary = Color(0xFF7B8B7A)
val TcmBackground = Color(0xFFFAF6F0)
val TcmCardBg = Color(0xFFFFFFFF)        // 纯白
val TcmTextPrimary = Color(0xFF4B423B)
val TcmTextSecondary = Color(0xFF91837A) // 次级文字
val TcmAccent = Color(0xFFB97A74)
/**
 * Not wired into the Material scheme, whose error slot takes TcmAccent instead, so this red shows
 * only where it is named directly.
 */
val TcmHealthAlertRed = Color(0xFFC62828)
val TcmWarningBrown = Color(0xFFAF8558)
val TcmDivider = Color(0xFFEADDD2)      // 分隔线

/**
 * Same white as TcmCardBg, but it serves as the onPrimary, onSecondary and onTertiary color in the
 * scheme, so changing one leaves the other as it is.
 */
val TcmSurface = Color(0xFFFFFFFF)
val TcmPrimaryLight = Color(0xFFF0E2D0)
val TcmSecondaryLight = Color(0xFFDFE6DE)

// 提醒卡片专用色
val ReminderPeriodBg = Color(0xFFF3DED8)
val ReminderPeriodText = Color(0xFFB76452)
val ReminderWellnessBg = Color(0xFFE6EEDC)
val ReminderWellnessText = Color(0xFF6F7F50)
val TcmDividerDeep = Color(0xFFD9C9BC)       // 深色分隔线

val MoonValueGold = Color(0xFFD4A843)

// ══════════════════════════════════════════════════════════════════════════════
// Zhiji 专用色板
// ══════════════════════════════════════════════════════════════════════════════
val ZhijiBackground  = Color(0xFFF6EEE4)
val ZhijiAccent      = Color(0xFFC09060)
val ZhijiTextPrimary = Color(0xFF2C1810)
val ZhijiTextSecondary = Color(0xFF8C7060)
val ZhijiCardInner   = Color(0xFFFAF5F0)
val ZhijiDivider     = Color(0xFFE8DDD4)
val ZhijiPeriodBg    = Color(0xFFEEE0D4)
val ZhijiTrendUp     = Color(0xFF3A7D3A)
val ZhijiTrendDown   = Color(0xFFC0604A)

// ══════════════════════════════════════════════════════════════════════════════
// 经期阶段色块
// ══════════════════════════════════════════════════════════════════════════════
val PhaseMenstrual  = Color(0xFFFFDDD8)   // 经期
val PhaseFollicular  = Color(0xFFFFF3DC)   // 卵泡期
val PhaseOvulation  = Color(0xFFDDF2E4)  // 排卵期
val PhaseLuteal     = Color(0xFFEEE4F4)   // 黄体期

// ══════════════════════════════════════════════════════════════════════════════
// 别名色
// ══════════════════════════════════════════════════════════════════════════════
val Primary = TcmPrimary
/**
 * Each alias copies its target's value, and chains end at a base color. For example, NewPrimary ->
 * TcmGold -> Primary -> TcmPrimary, and PrimaryDark and WarningCoral both equal TcmWarningBrown.
 * The four phase aliases equal the Phase* fills above.
 */
val PrimaryDark = TcmWarningBrown
val PrimaryLight = TcmPrimaryLight
val WarmBeige = TcmBackground
val CardBeige = TcmCardBg
val TextMain = TcmTextPrimary
val TcmGold = Primary
val WarningCoral = TcmWarningBrown
val NewPrimary = TcmGold
val NewPrimaryLight = PrimaryLight
val BgLight = WarmBeige
val InkColor = TextMain
val MenstruationColor = PhaseMenstrual
val FollicularColor = PhaseFollicular
val OvulationColor = PhaseOvulation
val LutealColor = PhaseLuteal

/**
 * Standalone neutral and accent shades. None of them is aliased here or used by the Material
 * scheme.
 */
val Stone50 = Color(0xFFF9F9F8)
val Stone100 = Color(0xFFE9E9E7)
val Stone200 = Color(0xFFD6D3D1)
val Stone300 = Color(0xFFA8A29E)
val Stone400 = Color(0xFF78716C)
val Stone500 = Color(0xFF57534E)
val Slate400 = Color(0xFF94A3B8)
val Slate500 = Color(0xFF64748B)
val Slate700 = Color(0xFF334155)
val Slate800 = Color(0xFF1E293B)
val Slate900 = Color(0xFF0F172A)
val Indigo400 = Color(0xFF818CF8)
val Indigo50 = Color(0xFFEEF2FF)
val Pink50 = Color(0xFFFDF2F8)
val Pink100 = Color(0xFFFCE7F3)
val Pink400 = Color(0xFFF472B6)

// 调用方使用的小写名（与大写名同一 JVM getter，故另取 JvmName）与 Health* 名
@get:JvmName("tcmPrimary") val tcmPrimary = TcmPrimary
/**
 * A lowercase top-level val and its capitalized twin would both compile to the same getter, such
 * as getTcmSecondary. Removing any of these JvmName annotations makes the file fail to compile
 * with a declaration clash.
 */
@get:JvmName("tcmSecondary") val tcmSecondary = TcmSecondary
@get:JvmName("tcmBackground") val tcmBackground = TcmBackground
@get:JvmName("tcmCardBg") val tcmCardBg = TcmCardBg
@get:JvmName("tcmTextPrimary") val tcmTextPrimary = TcmTextPrimary
@get:JvmName("tcmTextSecondary") val tcmTextSecondary = TcmTextSecondary
@get:JvmName("tcmAccent") val tcmAccent = TcmAccent
@get:JvmName("tcmHealthAlertRed") val tcmHealthAlertRed = TcmHealthAlertRed
@get:JvmName("tcmDivider") val tcmDivider = TcmDivider
@get:JvmName("tcmPrimaryLight") val tcmPrimaryLight = TcmPrimaryLight
@get:JvmName("tcmSecondaryLight") val tcmSecondaryLight = TcmSecondaryLight
@get:JvmName("reminderPeriodBg") val reminderPeriodBg = ReminderPeriodBg
@get:JvmName("reminderPeriodText") val reminderPeriodText = ReminderPeriodText
@get:JvmName("reminderWellnessBg") val reminderWellnessBg = ReminderWellnessBg
@get:JvmName("reminderWellnessText") val reminderWellnessText = ReminderWellnessText
@get:JvmName("zhijiAccent") val zhijiAccent = ZhijiAccent
@get:JvmName("zhijiTextSecondary") val zhijiTextSecondary = ZhijiTextSecondary
@get:JvmName("zhijiTrendUp") val zhijiTrendUp = ZhijiTrendUp
@get:JvmName("zhijiTrendDown") val zhijiTrendDown = ZhijiTrendDown
/**
 * These alias pairs clash the same way: primary and Primary would share getPrimary, and warmBeige
 * and WarmBeige would share getWarmBeige.
 */
@get:JvmName("primary") val primary = Primary
@get:JvmName("warmBeige") val warmBeige = WarmBeige
@get:JvmName("textMain") val textMain = TextMain
@get:JvmName("warningCoral") val warningCoral = WarningCoral
@get:JvmName("newPrimary") val newPrimary = NewPrimary
@get:JvmName("newPrimaryLight") val newPrimaryLight = NewPrimaryLight
@get:JvmName("bgLight") val bgLight = BgLight
@get:JvmName("inkColor") val inkColor = InkColor
/**
 * The Health* names have no lowercase twin, so they need no JvmName. Each equals the matching Tcm
 * color.
 */
val HealthPrimary = TcmPrimary
val HealthTextPrimary = TcmTextPrimary
val HealthTextSecondary = TcmTextSecondary
