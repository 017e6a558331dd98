/*
 * Shows a right-aligned word count against a 1500 limit. It turns red only above the limit, so
 * exactly 1500 stays muted.
 */
package com.solmetro.staff.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal class WordCountLabel(
    private val words: Int,
) {
    @Composable
    operator fun invoke() {
        Text(
            "$words / 1500 words",
            modifier = Modifier.fillMaxWidth(),
            color = if (words > 1500) StaffColors.red else StaffColors.mute,
            textAlign = TextAlign.End,
        )
    }
}
