/*
 * Shows the password visibility icon: a crossed-out eye while the password is visible, an open eye
 * while it is hidden, with a tint chosen by theme.
 */
package com.solmetro.staff.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun LoginPasswordToggleIcon(darkTheme: Boolean, showPass: MutableState<Boolean>) {
      // contentDescription is null, so the icon is treated as decorative.
      Icon(imageVector = if (showPass.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
        contentDescription = null,
        tint = if (darkTheme) Color(0xFF9DB3B5) else StaffColors.Mute)
}
