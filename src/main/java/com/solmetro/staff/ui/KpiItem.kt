/*
 * Holds the text, icon, highlight flag and tap action for one KPI tile.
 */
package com.solmetro.staff.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class KpiItem(
    val title: String,
    val value: String,
    val hint: String,
    val icon: ImageVector,
    val accent: Boolean,
    val onClick: () -> Unit,
)
