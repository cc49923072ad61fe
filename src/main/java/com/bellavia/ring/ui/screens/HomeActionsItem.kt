/*
 * Builds the content for one lazy-list item: a full-width row holding two action buttons side by
 * side, each taking an equal share of the width.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Calling this only captures the callback and returns a lambda; nothing is composed until a lazy
 * list runs it as item content, which supplies the LazyItemScope receiver.
 */
internal fun HomeActionsItem(
    onNavigateToConsultation: () -> Unit
): @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 16.dp).padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) on both buttons splits the width left after padding and the gap evenly: a
            // 360dp row gives each (360 - 32 - 10) / 2 = 159dp.
            ActionButton(
                text = "去咨询", icon = Icons.Outlined.Chat,
                onClick = onNavigateToConsultation, modifier = Modifier.weight(1f)
            )
            // This button receives the same onNavigateToConsultation callback as the first one.
            ActionButton(
                text = "整理问题清单", icon = Icons.Outlined.Checklist,
                onClick = onNavigateToConsultation, modifier = Modifier.weight(1f)
            )
        }
}
