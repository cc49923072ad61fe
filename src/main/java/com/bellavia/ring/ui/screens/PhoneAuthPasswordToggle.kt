/*
 * Icon button that flips a shared boolean password-visibility flag, with the icon reflecting the
 * flag's current value.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.bellavia.ring.ui.theme.TcmTextSecondary

@Composable
fun PhoneAuthPasswordToggle(showPwd: MutableState<Boolean>) {
    // Writing the MutableState recomposes every reader of showPwd, so the icon and anything else
    // reading the flag update together.
    IconButton(onClick = { showPwd.value = !showPwd.value }) {
        // While the password is shown, the VisibilityOff icon appears; the content description is
        // null.
        Icon(
            if (showPwd.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            null, tint = TcmTextSecondary
        )
    }
}
