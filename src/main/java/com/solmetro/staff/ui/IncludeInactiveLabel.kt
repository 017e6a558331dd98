/*
 * Shows the caption for the inactive-staff toggle: the hide_inactive string while the shared
 * includeInactive flag is true, otherwise show_inactive.
 */
package com.solmetro.staff.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.solmetro.staff.R

internal class IncludeInactiveLabel(private val includeInactive: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Reading includeInactive.value here makes this text recompose whenever the flag is
        // flipped elsewhere.
        Text(
            text = if (includeInactive.value) stringResource(R.string.hide_inactive) else stringResource(R.string.show_inactive),
            fontSize = 12.sp,
        )
    }
}
