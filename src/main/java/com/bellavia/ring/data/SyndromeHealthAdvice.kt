package com.bellavia.ring.data

import java.util.Calendar

/**
 * 证型默认养生建议（后端建议缺失时使用）：按证型所属脏腑取建议池，按季节与日期轮换。
 */
object SyndromeHealthAdvice {

    private val POOLS = mapOf(
        "肝" to SyndromeAdvicePool(
            bellavia = listOf("遇事放宽心，多与亲友倾诉，避免郁怒伤肝。", "每日留一段独处时间听舒缓音乐，使肝气条达。"),
            sishi = mapOf("春" to listOf("春季肝气当令，多踏青散步，舒展筋骨。"), "夏" to listOf("夏季心火易旺，午间小憩，避免烦躁。"),
                "秋" to listOf("秋季燥气渐起，多饮温水，润燥养阴。"), "冬" to listOf("冬季早睡晚起，注意颈肩保暖。")),
            shichen = listOf("丑时（01-03点）肝经当令，宜熟睡养肝血，避免熬夜。"),
            yinshan = listOf("可饮玫瑰花茶、陈皮水，疏肝理气；少食辛辣油腻。", "多食绿叶蔬菜、枸杞，养肝明目。"),
            daoyin = listOf("练习八段锦“调理脾胃须单举”，按揉太冲穴各 3 分钟。")
        ),
        "心" to SyndromeAdvicePool(
            bellavia = listOf("保持心境平和，避免大喜大悲，睡前少看刺激性内容。"),
            sishi = mapOf("春" to listOf("春季早起舒展，晨间散步养心气。"), "夏" to listOf("夏季养心为要，避免大汗耗伤心气。"),
                "秋" to listOf("秋季宜收敛心神，早睡早起。"), "冬" to listOf("冬季注意胸背保暖，避免寒邪伤阳。")),
            shichen = listOf("午时（11-13点）心经当令，宜小憩 20 分钟养心。"),
            yinshan = listOf("可食莲子、百合、桂圆、红枣，养心安神；晚餐不宜过饱。"),
            daoyin = listOf("睡前静坐调息 10 分钟，按揉神门、内关穴。")
        ),
        "脾" to SyndromeAdvicePool(
            bellavia = listOf("避免思虑过度，思则气结，劳逸结合。"),
            sishi = mapOf("春" to listOf("春季少酸多甘，以养脾气。"), "夏" to listOf("长夏湿重，居处宜干燥通风，少贪凉饮。"),
                "秋" to listOf("秋季饮食宜温，避免生冷瓜果过量。"), "冬" to listOf("冬季注意腹部保暖，可温熨脐腹。")),
            shichen = listOf("辰时（07-09点）胃经当令，按时吃温热早餐。", "巳时（09-11点）脾经当令，宜专注做事，饭后慢走。"),
            yinshan = listOf("宜食山药、小米、茯苓、薏米，健脾祛湿；少甜腻生冷。"),
            daoyin = listOf("饭后半小时顺时针揉腹 5 分钟，按揉足三里。")
        ),
        "肺" to SyndromeAdvicePool(
            bellavia = listOf("悲忧伤肺，多晒太阳、多笑，保持开朗。"),
            sishi = mapOf("春" to listOf("春季风多，外出注意防风护鼻。"), "夏" to listOf("夏季空调温度不宜过低，避免寒气犯肺。"),
                "秋" to listOf("秋季燥邪当令，多饮水，室内保持湿润。"), "冬" to listOf("冬季防寒保暖，外出佩戴口罩。")),
            shichen = listOf("寅时（03-05点）肺经当令，宜深睡；晨起做深呼吸。"),
            yinshan = listOf("宜食梨、银耳、百合、白萝卜，润肺生津；少烟酒辛辣。"),
            daoyin = listOf("每日练习腹式呼吸 10 分钟，按揉太渊、列缺穴。")
        ),
        "肾" to SyndromeAdvicePool(
            bellavia = listOf("恐伤肾，遇事沉稳，避免过度惊恐紧张。"),
            sishi = mapOf("春" to listOf("春季乍暖还寒，注意腰腹与足部保暖。"), "夏" to listOf("夏季不宜贪凉，避免冷水泡足。"),
                "秋" to listOf("秋季宜收藏精气，节制劳累。"), "冬" to listOf("冬季肾气当令，早卧晚起，护养阳气。")),
            shichen = listOf("酉时（17-19点）肾经当令，宜休息，晚餐清淡。"),
            yinshan = listOf("宜食黑豆、黑芝麻、核桃、山药，补肾填精。"),
            daoyin = listOf("睡前热水泡脚，搓揉涌泉穴 100 次，练习踮脚走。")
        )
    )

    /** 无法归属脏腑的证型返回 null，由调用方使用通用建议 */
    fun select(syndrome: String): SelectedHealthAdvice? {
        val name = TcmHealthSyndrome.resolveDbKey(syndrome)
        val organ = POOLS.keys.firstOrNull { name.contains(it) } ?: if (name.contains("中气")) "脾" else return null
        val pool = POOLS.getValue(organ)
        val now = Calendar.getInstance()
        val season = when (now.get(Calendar.MONTH) + 1) { in 3..5 -> "春"; in 6..8 -> "夏"; in 9..11 -> "秋"; else -> "冬" }
        // 每日轮换一条
        val day = now.get(Calendar.DAY_OF_YEAR)
        fun List<String>.pick() = this[day % size]
        return SelectedHealthAdvice(
            syndrome = syndrome,
            bellavia = pool.bellavia.pick(),
            sishi = pool.sishi.getValue(season).pick(),
            shichen = pool.shichen.pick(),
            yinshan = pool.yinshan.pick(),
            daoyin = pool.daoyin.pick()
        )
    }
}
