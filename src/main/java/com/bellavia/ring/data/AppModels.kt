/*
 * Declares the fixed catalogue of daily wellness tasks and achievement badges as two top-level
 * lists built once at load.
 */
package com.bellavia.ring.data

/**
 * Seven tasks, each keyed by its first string; the integer follows the third label: 2 for 轻养, 3
 * for 日养, 5 for 深养.
 */
val DAILY_WELLNESS_TASKS = listOf(
    WellnessTask("warm_drink", "温饮和中", "凡一日之间，进温饮一盏，以和中气，使脾胃得安。", "轻养", 2, "去完成"),
    WellnessTask("light_dinner", "暮食知节", "晚食当有节，七分为度，不使过饱，以减脾胃之负，养夜间之和。", "日养", 3, "去记录"),
    WellnessTask("avoid_cold", "少进寒凉", "寒凉之物，不可过进。以护中阳，纳运和平。", "轻养", 2, "去完成"),
    WellnessTask("gentle_walk", "徐行舒体", "徐步缓行，舒筋展体，使气血流行，筋骨得畅，而不至疲乏太过。", "日养", 3, "去记录"),
    WellnessTask("calm_mind", "凝神息虑", "静坐片刻，缓息宁神，敛浮躁之念，使心气稍定，神有所归。", "深养", 5, "去完成"),
    WellnessTask("early_sleep", "夜卧有时", "夜卧当有常，不宜过迟。少耗其神，早安其寝，则精神内守，气血自和。", "日养", 3, "今晚完成"),
    WellnessTask("warm_feet", "温足养藏", "温水泡足，温经通络，宁心缓神，使一日劳倦渐解，亦助夜寐安和。", "深养", 5, "今晚完成")
)

/**
 * Nine badges; the final integer equals the count named in each fourth string, e.g. 10 for
 * warm_habit.
 */
val ALL_WELLNESS_BADGES = listOf(
    WellnessBadge("first_steps", "初养有成", "入门", "累计完成任意任务3次", 3),
    WellnessBadge("streak_7", "养护不断", "连续坚持", "连续打卡7天", 7),
    WellnessBadge("sleep_habit", "起居有常", "作息", "夜卧有时累计完成7次", 7),
    WellnessBadge("diet_habit", "饮膳有节", "饮食", "暮食知节累计完成7次", 7),
    WellnessBadge("warm_habit", "温饮成习", "轻养习惯", "温饮和中累计完成10次", 10),
    WellnessBadge("calm_habit", "情志自知", "情志", "凝神息虑累计完成7次", 7),
    WellnessBadge("walk_habit", "导引有度", "动养", "徐行舒体累计完成7次", 7),
    WellnessBadge("cycle_record", "月信有序", "周期", "连续记录2个周期", 2),
    WellnessBadge("moon_points_30", "初识月华", "成长值", "累计获得30月华值", 30)
)
