/*
 * Produces the content for one lazy-list item that stacks three fixed recommendation cards
 * vertically, each with its own emoji, label and title, spaced 8dp apart.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The single callback is captured once and handed to every card, so a tap on any of the three runs
 * onNavigateToEncyclopedia.
 */
internal fun HomeRecommendationsItem(
    onNavigateToEncyclopedia: () -> Unit
): @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            MoonlightRecommendCard(
                emoji = "📖", label = "今日推荐", title = "黄体期情绪管理：疏肝理气小指南",
                onClick = onNavigateToEncyclopedia
            )
            MoonlightRecommendCard(
                emoji = "🌿", label = "今日草本参考", title = "玫瑰花——疏肝解郁，活血美颜",
                onClick = onNavigateToEncyclopedia
            )
            MoonlightRecommendCard(
                emoji = "🍵", label = "今日食补参考", title = "红枣枸杞桂圆羹\u00b7温补气血",
                onClick = onNavigateToEncyclopedia
            )
        }
}
