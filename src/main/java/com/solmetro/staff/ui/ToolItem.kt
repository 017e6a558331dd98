package com.solmetro.staff.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** A tappable tool entry with a label, icon and hint. */
internal data class ToolItem(val label: String, val icon: ImageVector, val hint: String, val onClick: () -> Unit)
