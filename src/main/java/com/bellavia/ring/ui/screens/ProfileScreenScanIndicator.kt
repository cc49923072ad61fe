/*
 * Draws the contents of a scan button inside a row. While a scan runs it shows a small white
 * spinner with 扫描中… ("scanning…"). Otherwise it shows a Bluetooth icon with 扫描附近指环 ("scan nearby
 * rings"). The scanning flag is fixed when the object is built, so the display changes only when a
 * new instance is created.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ProfileScreenScanIndicator(
    private val isScanning: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        run {
             if (isScanning) {
                 CircularProgressIndicator(
                     modifier = Modifier.size(16.dp),
                     color = Color.White.copy(alpha = 0.85f),
                     strokeWidth = 2.dp,
                 )
                 // Both branches place an 8 dp spacer before the bold label, so the text keeps the
                 // same gap whether a spinner or an icon precedes it.
                 Spacer(Modifier.width(8.dp))
                 Text("扫描中…", fontWeight = FontWeight.Bold)
             } else {
                 // The content description is null, so the label beside the icon carries the
                 // meaning.
                 Icon(Icons.Default.Bluetooth, null, Modifier.size(18.dp))
                 Spacer(Modifier.width(8.dp))
                 Text("扫描附近指环", fontWeight = FontWeight.Bold)
             }
        }
    }
}
