package com.bellavia.ring.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 心情选择：每个选项用自身的前景色与底色，选中时加边框
@Composable
internal fun MoodSelector(selectedMood: String, onMoodChange: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        MOODS.forEach { mood ->
            val selected = mood.id == selectedMood
            Column(
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(16.dp))
                    .background(if (selected) mood.bgColor else Color.White.copy(alpha = 0.6f))
                    .border(1.dp, if (selected) mood.color else Color.Transparent, RoundedCornerShape(16.dp))
                    .clickable { onMoodChange(mood.id) }.padding(vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(mood.emoji, fontSize = 22.sp)
                Text(mood.label, color = mood.color, fontSize = 11.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
            }
        }
    }
}
