/*
 * Renders one card row that shows the user's serial number beside a badge icon, with a short hint
 * to share it. The number comes from a MutableState owned by the caller, and this class only keeps
 * a reference to it. Because invoke is an operator extension on ColumnScope, it can only run
 * inside a Column's content lambda. Reading the state's value during composition means the row
 * recomposes whenever the caller writes a new serial number.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

/**
 * 序列号名片内容
 */
internal class SerialNumberCardContent(private val mySerialNumber: MutableState<String>) {

    /**
     * To call this, both this instance and a ColumnScope receiver must be in scope, such as from a
     * Column's content block.
     */
    @Composable
    operator fun ColumnScope.invoke() {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null contentDescription makes accessibility services skip the icon, since the
                // label text beside it already says what the row is.
                Icon(
                    imageVector = Icons.Outlined.Badge,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = tcmPrimary,
                )
                Spacer(modifier = Modifier.width(10.dp))
                // weight(1f) gives this column all the width left after the 20dp icon, the 10dp
                // spacer and the hint, which pushes the hint to the row's right edge.
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    Text(text = "我的序列号", color = tcmTextSecondary, fontSize = 11.sp)
                    // Reading value here ties this composition to the state, so a new serial
                    // number redraws only what depends on it.
                    val sn = mySerialNumber.value
                    Text(
                        text = sn,
                        color = tcmPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 4.sp,
                    )
                }
                // The newline splits the hint into two lines, and TextAlign.Center centers each
                // line within the hint's own width.
                Text(
                    text = "分享给用户\n以便签约",
                    color = tcmTextSecondary,
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                )
            }
    }
}
