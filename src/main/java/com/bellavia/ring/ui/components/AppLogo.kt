/*
 * Composable that draws the app logo drawable as a square of the given size, scaled to fit without
 * cropping.
 */
package com.bellavia.ring.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bellavia.ring.R

@Composable
fun AppLogo(
    size: Dp = 72.dp,
    modifier: Modifier = Modifier,
    contentDescription: String? = "示例指环"
) {
    // Accessibility services read contentDescription, and a null value marks the logo as
    // decorative.
    Image(
        painter = painterResource(id = R.drawable.ic_app_logo),
        contentDescription = contentDescription,
        modifier = modifier.size(size),
        contentScale = ContentScale.Fit
    )
}
