/*
 * Shows a doctor's income for the current calendar month. DoctorIncomeScreen loads that month's
 * records from the backend in a LaunchedEffect and parses them into IncomeRecord objects. On every
 * recomposition it derives per-type subtotals and a total from them. The records list and loading
 * flag are local Compose state that only the effect writes. The LazyColumn reads them to show a
 * loading placeholder, an empty message, or one IncomeRecordRow per record. IncomeStatCard draws
 * the three subtotal tiles, and IncomeRecordRow maps each record's type to an accent colour,
 * background, icon and label.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.gson.Gson
import com.bellavia.ring.data.IncomeRecord
import com.bellavia.ring.data.IncomeType
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.ui.theme.tcmBackground
import com.bellavia.ring.ui.theme.tcmCardBg
import com.bellavia.ring.ui.theme.tcmDivider
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmPrimaryLight
import com.bellavia.ring.ui.theme.tcmSecondary
import com.bellavia.ring.ui.theme.tcmSecondaryLight
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import org.json.JSONObject

@Composable
fun DoctorIncomeScreen(token: String? = null) {
    // Remembered once, so the month stays fixed for as long as the screen stays in composition,
    // even if the calendar month changes meanwhile.
    val currentDate = remember { LocalDate.now() }
    val yearMonth = remember(currentDate) { "${currentDate.year}年${currentDate.monthValue}月" }
    // The "yyyy-MM" pattern zero-pads the month, so month 3 is sent as "-03" in the query, while
    // the label above uses the unpadded monthValue and shows "3月".
    val monthStr = remember(currentDate) { currentDate.format(DateTimeFormatter.ofPattern("yyyy-MM")) }

    var records by remember { mutableStateOf<List<IncomeRecord>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on token, so the effect runs on first composition and again whenever the token
    // changes, cancelling the previous run. With a null token no request is made and the screen
    // falls straight to its empty state.
    LaunchedEffect(token) {
        if (token == null) { isLoading = false; return@LaunchedEffect }
        try {
            val resp = BackendApiClient.get(
                "/api/doctor/income",
                mapOf("month" to monthStr),
                token,
            )
            // Only a response with code 0 and non-null data is read. Anything else leaves records
            // unchanged and drops through to clearing the loading flag.
            if (resp.code == 0 && resp.data != null) {
                // The data is serialised back to JSON text and reparsed with org.json so that
                // fields can be read by key, whatever type the client deserialised it into.
                val json = Gson().toJson(resp.data)
                val root = JSONObject(json)
                // A missing or non-array "records" field leaves the list as it was.
                val arr = root.optJSONArray("records")
                if (arr != null) {
                    records = (0 until arr.length()).map { i ->
                        val obj = arr.getJSONObject(i)
                        // valueOf matches the exact constant name and throws for anything else.
                        // runCatching turns a missing, misspelled or differently cased type into
                        // QA_REWARD.
                        val type = runCatching { IncomeType.valueOf(obj.optString("type", "QA_REWARD")) }
                            .getOrDefault(IncomeType.QA_REWARD)
                        // Missing fields get defaults. The id falls back to the element's index,
                        // so the third element becomes "2". The amount falls back to 0 and text
                        // fields to empty strings.
                        IncomeRecord(
                            id = obj.optString("id", "$i"),
                            date = obj.optString("date", ""),
                            type = type,
                            description = obj.optString("description", ""),
                            amount = obj.optInt("amount", 0),
                        )
                    }
                }
            }
        } catch (_: Exception) {}
        // Runs after success, after a rejected response, and after any exception swallowed above.
        // A network or parse failure therefore ends in the "no records" message rather than an
        // error.
        isLoading = false
    }

    // Each subtotal filters by one type. Because parsing always yields one of these three types,
    // the total equals the sum of all amounts. For example, a ring sale of 300, two rewards of 20
    // and 30, and a consultation of 100 give 300, 50 and 100, for a total of 450.
    val ringIncome = records.filter { it.type == IncomeType.RING_SALE }.sumOf { it.amount }
    val qaIncome = records.filter { it.type == IncomeType.QA_REWARD }.sumOf { it.amount }
    val consultIncome = records.filter { it.type == IncomeType.CONSULTATION }.sumOf { it.amount }
    val totalIncome = ringIncome + qaIncome + consultIncome

    // Items appear in a fixed order: the month pill, the summary card, an optional section header,
    // a spacer, and then the body chosen by loading state.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(tcmBackground),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // Month label
        item {
            Box(
                modifier = Modifier.fillMaxWidth().padding(16.dp, 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = tcmPrimaryLight,
                    border = BorderStroke(1.dp, tcmPrimary.copy(alpha = 0.3f)),
                ) {
                    Text(yearMonth, color = tcmPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(14.dp, 5.dp))
                }
            }
        }

        // Income summary
        item {
            Surface(modifier = Modifier.fillMaxWidth().padding(16.dp, 4.dp), shape = RoundedCornerShape(16.dp),
                border = BorderStroke(1.dp, tcmDivider)) {
                Column(modifier = Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("本月总收入", color = tcmTextSecondary, fontSize = 13.sp)
                    Spacer(modifier = Modifier.height(4.dp))
                    // Only the big total switches to the placeholder. The three tiles below are
                    // always drawn, so during the first load they show ¥0 from the empty list.
                    if (isLoading) {
                        Text("加载中...", color = tcmTextSecondary, fontSize = 14.sp)
                    } else {
                        Text("¥$totalIncome", color = tcmPrimary, fontSize = 36.sp, fontWeight = FontWeight.ExtraBold)
                    }
                    Spacer(modifier = Modifier.height(14.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        IncomeStatCard("💍", "戒指销售", "¥$ringIncome", modifier = Modifier.weight(1f))
                        // A Spacer padded by 4dp on every side takes 8dp of width between the
                        // weighted tiles.
                        Spacer(modifier = Modifier.padding(4.dp))
                        IncomeStatCard("💬", "问答奖励", "¥$qaIncome", modifier = Modifier.weight(1f))
                        Spacer(modifier = Modifier.padding(4.dp))
                        IncomeStatCard("📋", "咨询结算", "¥$consultIncome", modifier = Modifier.weight(1f))
                    }
                }
            }
        }

        // The header uses the same condition as the final branch that lists records, so it appears
        // only above actual rows.
        if (!isLoading && records.isNotEmpty()) {
            item {
                Text("收益明细", color = tcmTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(16.dp, 16.dp, 16.dp, 8.dp))
            }
        }

        item { Spacer(modifier = Modifier.height(8.dp)) }

        // The three branches are mutually exclusive. Loading wins first, then the empty message,
        // then the rows.
        if (isLoading) {
            item { Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { Text("加载中...", color = tcmTextSecondary) } }
        } else if (records.isEmpty()) {
            item { Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { Text("本月暂无收益记录", color = tcmTextSecondary) } }
        } else {
            // No key is given, so each row's identity in the list follows its position.
            items(records) { record -> IncomeRecordRow(record) }
        }
    }
}

/**
 * Draws one summary tile: an emoji, a small label and a bold value. count is shown as given, so
 * callers pass the already formatted "¥" string. The caller's modifier goes on the outer Surface,
 * which is how Row weights reach the tile.
 */
@Composable
internal fun IncomeStatCard(emoji: String, label: String, count: String, modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(12.dp), color = tcmCardBg) {
        Column(modifier = Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(emoji, fontSize = 18.sp)
            Spacer(modifier = Modifier.height(4.dp))
            Text(label, color = tcmTextSecondary, fontSize = 10.sp)
            Text(count, color = tcmTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
internal fun IncomeRecordRow(record: IncomeRecord) {
    // Destructures a Triple into accent colour, background and icon. The when has no else branch,
    // so a new IncomeType constant needs a branch here and in the label below before this
    // compiles.
    val (color, bg, icon) = when (record.type) {
        IncomeType.RING_SALE -> Triple(Color(0xFFAF8558), Color(0xFFFFF3DC), "💍")
        IncomeType.QA_REWARD -> Triple(tcmSecondary, tcmSecondaryLight, "💬")
        IncomeType.CONSULTATION -> Triple(tcmPrimary, tcmPrimaryLight, "📋")
    }
    // The second padding adds 8dp under each card, spacing consecutive rows in the list.
    Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 0.dp).padding(bottom = 8.dp),
        shape = RoundedCornerShape(12.dp), color = tcmCardBg, border = BorderStroke(1.dp, tcmDivider)) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // A 38dp circle filled with the type's background colour holds the icon.
            Box(
                modifier = Modifier.size(38.dp).clip(CircleShape).background(bg),
                contentAlignment = Alignment.Center,
            ) { Text(icon, fontSize = 18.sp) }
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the text column all the leftover width, which pushes the amount to
            // the right edge of the row.
            Column(modifier = Modifier.weight(1f)) {
                Surface(shape = RoundedCornerShape(4.dp), color = bg) {
                    Text(when (record.type) {
                        IncomeType.RING_SALE -> "戒指销售"
                        IncomeType.QA_REWARD -> "问答奖励"
                        IncomeType.CONSULTATION -> "在线咨询"
                    }, color = color, fontSize = 10.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(5.dp, 1.dp))
                }
                Spacer(modifier = Modifier.height(3.dp))
                Text(record.description, color = tcmTextPrimary, fontSize = 13.sp, lineHeight = 18.sp)
                Text(record.date, color = tcmTextSecondary, fontSize = 11.sp)
            }
            // The amount is printed as the stored Int, prefixed with "+¥".
            Text("+¥${record.amount}", color = tcmPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
