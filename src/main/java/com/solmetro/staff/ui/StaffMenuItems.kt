/*
 * Emits one dropdown row per care-staff JSON object; clicking a row stores that object's "id" in
 * pickStaffId and then closes the menu.
 */
package com.solmetro.staff.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class StaffMenuItems(
    private val careStaff: MutableState<List<JSONObject>>,
    private val pickStaffId: MutableState<String>,
    private val staffMenuOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Keying remember on u lets each row keep its click lambda across recompositions until
        // that row's object changes.
        careStaff.value.forEach { u ->
            val onItemClick = remember(u) {
                {
                    pickStaffId.value = u.optString("id")
                    staffMenuOpen.value = false
                }
            }
            DropdownMenuItem(
                text = { StaffItemText(u) },
                onClick = onItemClick,
            )
        }
    }
}
