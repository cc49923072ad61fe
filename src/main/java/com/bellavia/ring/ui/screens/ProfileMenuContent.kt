/*
 * Draws a vertical list of profile menu rows inside one white-bordered rounded column, and turns a
 * tap on a row into a call to one of four dialog or sheet callbacks. Each row shows a square icon
 * tile, a bold label with smaller subtext, and a trailing chevron. Rows are separated by a thin
 * divider, and the last row gets no divider.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellavia.ring.ui.theme.textMain

/**
 * Each callback receives true when its row is tapped; nothing here ever passes false, so closing
 * the dialog or sheet is left to the caller.
 */
@Composable
fun ProfileMenuContent(
    menuItems: List<ProfileMenuItem>,
    showRingSheet: (Boolean) -> Unit,
    showPrivacyDialog: (Boolean) -> Unit,
    showHelpDialog: (Boolean) -> Unit,
    showAboutDialog: (Boolean) -> Unit
) {
    Column(
        modifier = Modifier.border(1.dp, Color.White, RoundedCornerShape(40.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The index is used only to tell the last row apart from the others; an empty list renders
        // just the outer bordered column.
        menuItems.forEachIndexed { index, item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Taps are routed by exact match on the label text, so a row whose label
                        // differs from these four literals, even slightly, is clickable but does
                        // nothing.
                        when (item.label) {
                            "我的指环" -> showRingSheet(true)
                            "隐私与安全" -> showPrivacyDialog(true)
                            "帮助与反馈" -> showHelpDialog(true)
                            "关于轻知指环" -> showAboutDialog(true)
                            else -> Unit
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .then(
                        if (index != menuItems.size - 1) {
                            Modifier.border(1.dp, Stone50, RoundedCornerShape(0.dp))
                        } else {
                            Modifier
                        }
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(
                    modifier = Modifier.size(44.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = Stone50
                ) {
                    ProfileMenuSurfaceContent(item = item)
                }

                Spacer(modifier = Modifier.width(16.dp))

                // The weight of 1f makes the text column take all width left over after the 44 dp
                // tile, the 16 dp spacer and the 20 dp chevron, which pushes the chevron to the
                // row's end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = item.label,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        color = textMain
                    )
                    Text(
                        text = item.sub,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                        color = Stone400
                    )
                }

                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Stone300
                )
            }

            // For a three-item list, dividers follow indices 0 and 1 only, matching the rows that
            // get the extra border above.
            if (index < menuItems.size - 1) {
                Divider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    thickness = 1.dp,
                    color = Stone50
                )
            }
        }
    }
}

/** 菜单图标：居中的主色图标 */
@Composable
private fun ProfileMenuSurfaceContent(item: ProfileMenuItem) {
    // The 22 dp icon is centred within the 44 dp tile supplied by the caller's Surface.
    Box(contentAlignment = Alignment.Center) {
        Icon(imageVector = item.icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = Stone400)
    }
}
