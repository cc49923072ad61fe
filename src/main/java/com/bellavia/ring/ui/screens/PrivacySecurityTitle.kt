/*
 * Title 隐私与安全 (privacy and security) in Black weight, private to this file.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun PrivacySecurityTitle(){
    Text("隐私与安全", fontWeight = FontWeight.Black)
}
