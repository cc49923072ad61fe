package com.bellavia.ring.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.ui.theme.inkColor
import com.bellavia.ring.ui.theme.newPrimary

// 单选按钮：选中时主色描边与文字
@Composable
internal fun SelectButton(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.clip(RoundedCornerShape(12.dp))
            .background(if (selected) newPrimary.copy(alpha = 0.1f) else Color.White)
            .border(1.dp, if (selected) newPrimary else inkColor.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
            .clickable { onClick() }.padding(vertical = 8.dp, horizontal = 6.dp),
        color = if (selected) newPrimary else inkColor.copy(alpha = 0.6f),
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
}
