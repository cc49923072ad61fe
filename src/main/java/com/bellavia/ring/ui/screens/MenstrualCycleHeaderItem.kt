/*
 * Draws the heading of the period section in a lazy list: a bold title between two flower marks
 * and two faint pink rules, with a tappable chip at the right below it. The two MutableState flags
 * are held, not owned: tapping the chip logs an analytics event and then sets both to true, so the
 * change reaches whoever passed them in. The chip's body is manualInputLabel.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.ui.theme.tcmPrimaryLight
import com.bellavia.ring.ui.theme.tcmTextPrimary

/** 女生周期：标题 + 编辑入口 */
internal class MenstrualCycleHeaderItem(
    private val editProfilePeriodOnlyDelegate: MutableState<Boolean>,
    private val showEditProfileDelegate: MutableState<Boolean>,
) {
  /**
   * As an operator, an instance is called like a function, for example header(itemScope) inside a
   * lazy list item block.
   */
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    // The two padding calls add up: 16dp on left and right, and 8dp above and below the whole
    // header.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp, bottom = 8.dp),
    ) {
      // Title row: divider line, flower, title, flower, divider line
      Row(
          modifier = Modifier.fillMaxWidth(),
          verticalAlignment = Alignment.CenterVertically,
      ) {
        // The left and right rules both use weight(1f), so they split the width left over after
        // the three texts evenly, which keeps the title centred for any title width.
        Box(
            Modifier
                .weight(1f)
                .height(1.dp)
                .background(Color(0xFFF5B8C4).copy(alpha = 0.5f)),
        )
        // Flowers get 6dp padding on each side, and the title gets 4dp more, so the gap between a
        // flower and the title is 10dp.
        Text(
            "\ud83c\udf38",
            modifier = Modifier.padding(horizontal = 6.dp),
            fontSize = 13.sp,
        )
        Text(
            "女生周期",
            modifier = Modifier.padding(horizontal = 4.dp),
            color = tcmTextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "\ud83c\udf38",
            modifier = Modifier.padding(horizontal = 6.dp),
            fontSize = 13.sp,
        )
        // This must match the left rule in weight, height and colour, or the title shifts off
        // centre and the sides look uneven.
        Box(
            Modifier
                .weight(1f)
                .height(1.dp)
                .background(Color(0xFFF5B8C4).copy(alpha = 0.5f)),
        )
      }
      // Arrangement.End pushes the single chip to the right edge, 8dp under the title row.
      Row(
          modifier = Modifier
              .fillMaxWidth()
              .padding(top = 8.dp),
          horizontalArrangement = Arrangement.End,
      ) {
        Surface(
            modifier = Modifier.clickable {
              // The event is logged before either flag changes, so it is recorded even if opening
              // the editor then fails.
              AnalyticsTracker.track("click", "Monitoring", "生理期编辑-打开基本信息设置")
              // The period-only flag is set before the show flag, so the mode is already true by
              // the time anything reacts to the show flag.
              editProfilePeriodOnlyDelegate.value = true
              showEditProfileDelegate.value = true
            },
            shape = RoundedCornerShape(16.dp),
            color = tcmPrimaryLight,
            content = manualInputLabel,
        )
      }
    }
  }
}
