/*
 * Builds a read-only staff picker inside an exposed dropdown box, where an outlined text field
 * that shows the current staff label opens a menu whose visibility comes from staffMenuOpen. The
 * menu rows come from StaffMenuItems, which gets the same careStaff, pickStaffId and staffMenuOpen
 * state. Choosing a row therefore updates the selection and closes the menu.
 */
package com.solmetro.staff.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class StaffDropdownContent(
    private val staffLabel: String,
    private val staffMenuOpen: MutableState<Boolean>,
    private val careStaff: MutableState<List<JSONObject>>,
    private val pickStaffId: MutableState<String>,
) {
    @Composable
    operator fun ExposedDropdownMenuBoxScope.invoke() {
        // The field uses a PrimaryNotEditable anchor, readOnly and a no-op onValueChange, so
        // typing cannot change staffLabel; the text changes only when the caller passes a new
        // label.
        OutlinedTextField(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .menuAnchor(
                        type = MenuAnchorType.PrimaryNotEditable,
                        enabled = true,
                    ),
            readOnly = true,
            value = staffLabel,
            onValueChange = {},
            label = { StaffFieldLabel() },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            trailingIcon = { StaffFieldTrailingIcon(staffMenuOpen) },
        )
        // Dismissing the menu by tapping outside it or pressing back resets staffMenuOpen, which
        // keeps the shared flag in step with what is on screen.
        ExposedDropdownMenu(
            expanded = staffMenuOpen.value,
            onDismissRequest = { staffMenuOpen.value = false },
        ) {
            with(StaffMenuItems(careStaff, pickStaffId, staffMenuOpen)) {
                this@ExposedDropdownMenu.invoke()
            }
        }
    }
}
