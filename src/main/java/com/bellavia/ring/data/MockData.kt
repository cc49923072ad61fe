/*
 * Holds fixed in-memory sample data for a cycle-tracking and wellness app, covering the user
 * profile, dashboard metrics, mood and rhythm series, diary entries, a TCM assessment, a month
 * calendar, AI chat presets, and a doctor-side view of patients, statistics and income. All of it
 * sits in one Kotlin object, so it is built once on first access, in declaration order, and shared
 * by every caller. Some values are derived from others: the advisor presets read moodData and
 * dashboardStress, and patientDetails reuses entries of patientList by index (0 and 2), so
 * reordering those sources changes what the derived values show. Diary dates are read from the
 * clock at that single initialization and are not refreshed while the process lives. diaryEntries
 * is the only mutable collection here, and getMockResponse is the only function, mapping a
 * question to a canned reply.
 */
package com.bellavia.ring.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Object properties are initialized top to bottom, so any value that reads another property, such
 * as the advisor presets below, has to stay declared after its source.
 */
object MockData {

    // ====== 用户 ======
    val currentUser = User(
        name = "舒雯",
        constitution = "气郁质",
        cycleDayLabel = "周期第21天",
        streakDays = 128,
        coins = "2.4k",
        badges = 12,
        avatarUrl = "https://lh3.googleusercontent.com/aida-public/AB6AXuBeWPtz_eiwNsy-LW7QlA6SYlat_Chm5kIA4e_AP7ZaDPo5JcyEm953rG9N9UE-fT4EcVb1CTjS--7Cg7v0mFNh1K_oYzJrFztk83Xp5FOxsy41mhNXp5jOhsOV7tIVmUJDXWtMJEasaXUXrqLDdths9G6m_wTQJoAqn8vO_w9kk21HSwiMHmfc2vuAhH0yDE9FbQmMxlihqFL5q5Z5tBVSUtvFDR_Pmcch2tR7COyxeeSlmz2Tf-pJhxxDMpxvloinJRxYrorWgOUz"
    )

    // ====== 首页 ======
    val dashboardReadiness = HealthMetric(
        value = 86f,
        label = "准备度",
        trend = "+2%",
        colorValue = 0xFFF4A7B9
    )
    /**
     * The value 40f is reused as the integer stress preset further down, so changing it here also
     * changes what the advisor is primed with.
     */
    val dashboardStress = HealthMetric(
        value = 40f,
        label = "压力值",
        trend = "+4%",
        colorValue = 0xFFC5A47E
    )

    // ====== 周期阶段 ======
    val cyclePhase = CyclePhase(
        name = "黄体期",
        day = 5,
        totalDays = 28,
        nextPeriodDays = 9,
        nextPeriodDate = "2月18日"
    )

    // ====== 情绪/心率对比 ======
    val moodData = listOf(
        MoodDataPoint(day = 1, moodScore = 3f, hrvScore = 6.5f, phase = "月经期"),
        MoodDataPoint(day = 3, moodScore = 3.5f, hrvScore = 6.2f, phase = "月经期"),
        MoodDataPoint(day = 6, moodScore = 5f, hrvScore = 7f, phase = "卵泡期"),
        MoodDataPoint(day = 10, moodScore = 7.5f, hrvScore = 7.8f, phase = "卵泡期"),
        MoodDataPoint(day = 14, moodScore = 9.2f, hrvScore = 8.5f, phase = "排卵期"),
        MoodDataPoint(day = 18, moodScore = 7f, hrvScore = 7.6f, phase = "黄体期"),
        MoodDataPoint(day = 22, moodScore = 6.2f, hrvScore = 7f, phase = "黄体期"),
        MoodDataPoint(day = 26, moodScore = 4.5f, hrvScore = 5.8f, phase = "黄体期"),
        MoodDataPoint(day = 28, moodScore = 3.2f, hrvScore = 5.5f, phase = "黄体期"),
    )

    // ====== 顾问预设：当前情绪、睡眠、压力 ======
    val currentEmotion = moodData.last().moodScore
    /**
     * The currentEmotion line just above resolves to 3.2, the moodScore of the last point (day
     * 28). Appending or reordering moodData points therefore changes the emotion preset without
     * any edit there.
     */
    val currentSleep = "7小时12分"
    /**
     * toInt truncates toward zero, so 40f gives 40. A value such as 40.9f would give 40, not 41.
     */
    val currentStress = dashboardStress.value.toInt()

    // ====== 周期律动数据 ======
    val rhythmData = listOf(
        RhythmDataPoint("10月", 40f, 50f),
        RhythmDataPoint("11月", 75f, 55f),
        RhythmDataPoint("12月", 60f, 50f),
        RhythmDataPoint("1月", 85f, 60f),
        RhythmDataPoint("2月", 70f, 55f),
    )

    // ====== 节律稳定度 ======
    val stabilityData = listOf(65, 75, 60, 45, 80, 95, 80, 70, 60, 75)
    /**
     * Indexes into stabilityData, so it must stay within 0..9 for the ten values. Index 3 selects
     * 45, the smallest value in the list.
     */
    val stabilityHighlightIndex = 3

    // ====== 日记 ======
    private val sdf = SimpleDateFormat("yyyy/M/d", Locale.CHINA)
    /**
     * The pattern does not zero-pad month or day, so single-digit months and days appear as one
     * digit. today is formatted once, when the object is first touched, and stays fixed after that
     * even if the app runs past midnight.
     */
    private val today = sdf.format(Date())
    /**
     * Subtracts 86,400,000 ms (24 hours) from the current instant and formats the result with the
     * same pattern as today. Like today, it is computed only once.
     */
    private val yesterday = sdf.format(Date(System.currentTimeMillis() - 86400000))

    /**
     * The list is mutable and lives in a singleton, so entries added or removed here are seen by
     * every screen that reads it until the process ends. The second entry omits imageUrl and
     * sleepDuration, leaving them to DiaryEntry's defaults, and it is the one marked isAiGenerated
     * with an explicit stressValue.
     */
    val diaryEntries = mutableListOf(
        DiaryEntry(
            id = "1",
            date = today,
            timeTag = "上午 08:30",
            title = "晨间的宁静",
            content = "醒来时感到有些倦怠，但晨间瑜伽真的帮我清空了大脑的迷雾。注意到今天有些轻微的腹部不适，所以我准备喝杯温热的抹茶，给自己一点放松的时间...",
            mood = "心情晴朗",
            emoji = "😊",
            tags = listOf("运动后", "晨间仪式"),
            imageUrl = "https://lh3.googleusercontent.com/aida-public/AB6AXuAL0s48Rlx6n17qTHEpRdzmwBh5BxI4NtjqIwBwZyKQ9eBknABHhU9xiRvmRDbBQj-7Il4YhzXM0eUH7j_duVtcujjEszM-SBZyfqdcNLUXTOTIJE3Y7aX3eO__DaUOg9xHuOAVRVwvsrG_troGurjveRLVGBtCzBtT2ELewMnW3PDU3xeUZdZ94eEuRJmd-TrwUh1M1Z1AyRwzmx0eZunV5tsp9tNKApClAq8YvLMUj7sVXDRy73s0eDXSiGXDWKOsjDskeBi7RGro",
            sleepDuration = "7h 20m",
            stressLevel = StressLevel.LOW
        ),
        DiaryEntry(
            id = "2",
            date = yesterday,
            timeTag = "下午 10:15",
            title = "睡前随笔",
            content = "今天比平时敏感了一些。周期第24天——感觉周围的一切都有些嘈杂。听着雨声，喝着薄荷茶，让心情慢慢沉淀。",
            mood = "平静",
            emoji = "😐",
            tags = listOf("经前情绪", "自我关怀"),
            stressLevel = StressLevel.MEDIUM,
            stressValue = "42%",
            isAiGenerated = true
        )
    )

    // ====== 中医评估 ======
    val tcmPattern = TcmPattern(
        primary = "肝气郁结",
        secondaryList = listOf("脾阳虚", "肾阳虚"),
        explanation = "",
        todayPriority = ""
    )

    /**
     * Arguments are positional: organ, status label, then a note. Five organs are listed, and two
     * of the notes are left empty.
     */
    val organStatusList = listOf(
        OrganStatus("肝", "偏亢", "疏泄功能波动，情绪与周期变化关联明显。"),
        OrganStatus("心", "平衡", ""),
        OrganStatus("脾", "偏弱", "运化略弱，建议饮食规律、作息规律。"),
        OrganStatus("肺", "平衡", ""),
        OrganStatus("肾", "需关注", "整体稳定，继续观察经后恢复情况。"),
    )

    /**
     * Arguments are positional: a title followed by the reminder text. The list holds two entries.
     */
    val wellnessReminders = listOf(
        WellnessReminder("经期提醒", "正处月经期，建议保暖静养，避免剧烈运动"),
        WellnessReminder("养生建议", "今日宜温补，避免生冷食物，可饮姜枣茶")
    )

    // ====== 体征数据 ======
    val monitoringOverview = MonitoringOverview(
        hrv = "42 ms",
        temperature = "36.5°C",
        heartRate = "72 bpm",
        sleep = "6h 40m",
        stress = "32",
        bloodOxygen = "98%"
    )

    // ====== 积分 ======
    val moonPoints = MoonPoints(
        total = 1280,
        todayEarned = 5,
        memberLevel = "月华会员"
    )

    // ====== 打卡 ======
    val checkInItems = listOf(
        CheckInItem("早睡", false),
        CheckInItem("记录身体感受", true),
        CheckInItem("晚饭7分饱", true),
        CheckInItem("适量运动", false),
        CheckInItem("心境平和", false),
        CheckInItem("艾灸/泡脚", false),
    )

    // ====== 医生 ======
    val doctorProfiles = listOf(
        DoctorProfile("李芸萱", "主任医师", "中医女性健康 · 月经养护", "李"),
        DoctorProfile("张静妍", "副主任医师", "中西医结合 · 生理节律", "张"),
        DoctorProfile("陈慧敏", "主治医师", "中医体质养护", "陈"),
    )

    // ====== 百科 ======
    val encyclopediaVolumes = listOf(
        EncyclopediaVolume(1, "月信卷", "🌙"),
        EncyclopediaVolume(2, "素问卷", "📖"),
        EncyclopediaVolume(3, "健康问卷", "🔍"),
        EncyclopediaVolume(4, "养生卷", "🌿"),
        EncyclopediaVolume(5, "本草卷", "🌾"),
        EncyclopediaVolume(6, "饮膳卷", "🍵"),
        EncyclopediaVolume(7, "医案卷", "📋"),
        EncyclopediaVolume(8, "西学卷", "🔬"),
        EncyclopediaVolume(9, "问医卷", "💬"),
        EncyclopediaVolume(10, "异闻卷", "✨"),
    )

    // ====== 月历数据 ======
    val calendarDays = (1..31).map { day ->
        val phaseType = when {
            // Branches are tested in order and the first match wins, so day 3 yields MENSTRUAL.
            // The ranges do not overlap, so every day from 1 to 31 maps to exactly one phase.
            day in 1..5 -> CyclePhaseType.MENSTRUAL
            // Ends at 13 so that day 14 falls to its own branch below rather than being counted as
            // follicular.
            day in 6..13 -> CyclePhaseType.FOLLICULAR
            // Only day 14 is the predicted ovulation day. It must stay in step with isOvulation
            // below.
            day == 14 -> CyclePhaseType.PREDICTED_OVULATION
            // Covers only days 15 and 16. Days 17 through 31, including the fixed today at day 22,
            // fall through to LUTEAL.
            day in 15..16 -> CyclePhaseType.OVULATION
            else -> CyclePhaseType.LUTEAL
        }
        // The month always has 31 days, whatever the real month is. isToday is fixed at day 22
        // rather than taken from the clock, and isPast marks days 1–22, the fixed today and
        // everything before it.
        MonthlyCalendarDay(
            date = day,
            phase = phaseType,
            isPast = day <= 22,
            isOvulation = day == 14,
            isToday = day == 22
        )
    }

    // ====== AI 对话初始消息 ======
    val initialAIMessage = ChatMessage(
        id = "initial",
        role = MessageRole.MODEL,
        text = "你好，我是你的轻知健康顾问。关于您的经期健康、中医养护或者戒指数据，有什么我可以帮您的吗？"
    )

    // ====== AI 建议问题 ======
    val suggestedQuestions = listOf(
        "黄体期腰酸怎么缓解？",
        "气郁倾向如何饮食补参考护？",
        "我的准备度偏低意味着什么？"
    )

    // ====== AI 模拟回复 ======
    val mockAIResponses = mapOf(
        "黄体期腰酸怎么缓解？" to "黄体期腰酸是由于孕酮分泌增加、体内气血循环改变所致。建议：\n\n1. **穴位按压**：肾俞穴（腰部）每日按揉3分钟\n2. **温热敷**：热水袋敷腰部15-20分钟\n3. **轻柔运动**：猫牛式瑜伽，舒展腰背\n4. **饮食**：多食温补肾阳食物，如核桃、黑芝麻\n\n如腰酸剧烈或持续，建议及时就医。",
        "气郁倾向如何饮食补参考护？" to "气郁倾向的养护重在疏肝解郁、行气活血：\n\n**推荐食物**：\n• 玫瑰花茶（疏肝解郁）\n• 佛手、陈皮（行气）\n• 山楂（活血）\n• 百合、莲子（安神）\n\n**饮食原则**：\n• 少食辛辣刺激食物\n• 避免浓茶、咖啡\n• 三餐规律，勿暴饮暴食\n• 饭后适当散步助消化\n\n保持心情舒畅同样重要！",
        "我的准备度偏低意味着什么？" to "准备度是综合了睡眠质量、心率变异性、体温和活动量的综合指标。\n\n**偏低（<70%）时建议**：\n• 保证7-8小时高质量睡眠\n• 减少高强度运动，以轻柔活动为主\n• 注意保暖，避免受凉\n• 多喝温水，保持水分\n\n**中医角度**：准备度偏低可能对应「气虚」状态，可适当服用党参、黄芪炖汤来补气。\n\n连续低准备度（>3天）建议咨询医生。"
    )

    /**
     * Looks the question up by exact string equality against the three keys, which are the
     * suggestedQuestions strings word for word, so picking a suggested question returns its canned
     * reply. Any other text, including an ASCII "?" in place of the full-width one or extra
     * spaces, misses the map and gets the generic fallback.
     */
    fun getMockResponse(question: String): String {
        // The Elvis fallback means this function never returns null. Every question outside the
        // three known keys receives the same generic reply.
        return mockAIResponses[question]
            ?: "感谢您的提问。根据您的体征数据，我的建议是保持规律作息，注意经期前后的情绪调节。如有具体不适，建议您记录在手账中，我可以为您做更精准的分析。您还有其他问题吗？"
    }

    // ====== 医生端统计 ======
    val doctorStats = DoctorStats(
        activePatients = 28,
        newThisMonth = 4,
        pendingAlerts = 3,
        totalQAThisMonth = 47,
        monthlyIncome = 3860
    )

    // ====== 患者列表 ======
    val patientList = listOf(
        PatientSummary(
            id = "p1",
            name = "舒雯",
            age = 28,
            constitutionType = "气郁质",
            cyclePhase = "黄体期",
            cycleDayLabel = "周期第22天",
            lastCheckin = "今天",
            sleepDuration = "6h40m",
            hrv = "42ms",
            bodyTemp = "36.5°C",
            isAlert = true,
            alertMessage = "睡眠连续3天偏短，建议关注"
        ),
        PatientSummary(
            id = "p2",
            name = "林晓月",
            age = 32,
            constitutionType = "阳虚质",
            cyclePhase = "卵泡期",
            cycleDayLabel = "周期第7天",
            lastCheckin = "昨天",
            sleepDuration = "7h20m",
            hrv = "55ms",
            bodyTemp = "36.1°C",
            isAlert = false
        ),
        PatientSummary(
            id = "p3",
            name = "赵思琪",
            age = 25,
            constitutionType = "痰湿质",
            cyclePhase = "月经期",
            cycleDayLabel = "月经第3天",
            lastCheckin = "今天",
            sleepDuration = "5h50m",
            hrv = "38ms",
            bodyTemp = "36.8°C",
            isAlert = true,
            alertMessage = "经期不适评分较高，需关注"
        ),
        PatientSummary(
            id = "p4",
            name = "陈雅婷",
            age = 30,
            constitutionType = "气虚质",
            cyclePhase = "排卵期",
            cycleDayLabel = "周期第14天",
            lastCheckin = "2天前",
            sleepDuration = "8h05m",
            hrv = "61ms",
            bodyTemp = "36.6°C",
            isAlert = false
        ),
        PatientSummary(
            id = "p5",
            name = "王诗涵",
            age = 27,
            constitutionType = "血瘀质",
            cyclePhase = "黄体期",
            cycleDayLabel = "周期第18天",
            lastCheckin = "3天前",
            sleepDuration = "7h00m",
            hrv = "45ms",
            bodyTemp = "36.4°C",
            isAlert = true,
            alertMessage = "3天未打卡，请跟进"
        ),
        PatientSummary(
            id = "p6",
            name = "吴静怡",
            age = 35,
            constitutionType = "阴虚质",
            cyclePhase = "卵泡期",
            cycleDayLabel = "周期第9天",
            lastCheckin = "今天",
            sleepDuration = "6h30m",
            hrv = "49ms",
            bodyTemp = "36.3°C",
            isAlert = false
        ),
    )

    // ====== 患者档案详情 ======
    val patientDetails = mapOf(
        "p1" to PatientDetail(
            summary = patientList[0],
            tcmPattern = "肝气郁结",
            symptoms = listOf("脾阳虚", "肾阳虚"),
            alerts = listOf("轻微腹胀", "睡眠偏浅", "情绪偏低"),
            checkinRecords = listOf(
                PatientRecord("3月22日", "打卡", "记录身体感受、温和饮食参考已完成"),
                PatientRecord("3月21日", "身体感受", "腹胀评分2/5，睡眠6h20m"),
                PatientRecord("3月20日", "打卡", "全部打卡完成"),
                PatientRecord("3月18日", "经期", "月经结束，共5天，量适中"),
            ),
            consultationCount = 12,
            aiAssessmentAuthorized = true
        ),
        "p3" to PatientDetail(
            summary = patientList[2],
            tcmPattern = "寒凝血瘀",
            symptoms = listOf("脾胃虚弱"),
            alerts = listOf("经期不适（评分4/5）", "血块较多", "怕冷"),
            checkinRecords = listOf(
                PatientRecord("3月22日", "经期", "月经第3天，经期不适明显"),
                PatientRecord("3月21日", "身体感受", "经期不适3/5，热敷有效"),
                PatientRecord("3月20日", "经期", "月经第1天"),
            ),
            consultationCount = 5,
            aiAssessmentAuthorized = true
        )
    )

    // ====== 收益记录 ======
    val incomeRecords = listOf(
        IncomeRecord("i1", "3月22日", IncomeType.QA_REWARD, "回答舒雯：黄体期腰酸养护", 80),
        IncomeRecord("i2", "3月21日", IncomeType.RING_SALE, "指环销售提成 × 1（林晓月）", 200),
        IncomeRecord("i3", "3月21日", IncomeType.QA_REWARD, "回答赵思琪：经期不适缓解参考", 100),
        IncomeRecord("i4", "3月20日", IncomeType.CONSULTATION, "月度养护方案：陈雅婷", 300),
        IncomeRecord("i5", "3月19日", IncomeType.QA_REWARD, "回答王诗涵：血瘀倾向食补参考", 80),
        IncomeRecord("i6", "3月18日", IncomeType.RING_SALE, "指环销售提成 × 2（团购）", 400),
        IncomeRecord("i7", "3月17日", IncomeType.QA_REWARD, "回答吴静怡：阴虚倾向养护", 80),
        IncomeRecord("i8", "3月15日", IncomeType.RING_SALE, "指环销售提成 × 1（赵思琪）", 200),
        IncomeRecord("i9", "3月12日", IncomeType.CONSULTATION, "健康档案建立：新用户×3", 600),
        IncomeRecord("i10", "3月10日", IncomeType.QA_REWARD, "回答舒雯：气郁质饮食补参考护", 80),
    )
}
