/*
 * Builds the Material colour scheme from the staff palette for light or night mode and wraps the
 * content in it. Any colour slot not set here keeps the Material default for that mode.
 */
package com.solmetro.staff.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** Swaps the staff palette to [darkTheme] and gives Material the same colours. */
@Composable
fun SehatStaffTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // This runs before the reads below, so the palette values copied into the scheme belong to the
    // mode that was asked for.
    StaffColors.apply(darkTheme)
    val base = if (darkTheme) darkColorScheme() else lightColorScheme()
    // copy keeps every slot of the default light or dark scheme except the ten named here.
    val colors = base.copy(
        primary = StaffColors.Green,
        onPrimary = StaffColors.OnPrimary,
        secondary = StaffColors.Emerald,
        background = StaffColors.Background,
        onBackground = StaffColors.Ink,
        surface = StaffColors.Card,
        onSurface = StaffColors.Ink,
        onSurfaceVariant = StaffColors.Mute,
        outline = StaffColors.Line,
        error = StaffColors.Red,
    )
    MaterialTheme(colorScheme = colors, content = content)
}
