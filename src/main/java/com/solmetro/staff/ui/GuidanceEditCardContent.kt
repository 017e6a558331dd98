/*
 * Renders a rounded, bordered card with two right-to-left text fields for the Urdu title and body.
 * Both fields are bound two-way to MutableState holders owned by the caller, so each keystroke
 * writes straight back into that state. The word count arrives as a fixed Int and is never derived
 * from bodyUr here. The counter therefore shows only the value this instance was built with, and
 * the caller has to recompute it and build a new instance for it to change.
 */
package com.solmetro.staff.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp

/**
 * Card holding the Urdu title and body fields of the guidance editor.
 */
internal class GuidanceEditCardContent(
    private val fieldColors: TextFieldColors,
    private val titleUr: MutableState<String>,
    private val bodyUr: MutableState<String>,
    private val urWords: Int,
) {
    /**
     * As an operator, an instance is called like a composable function. Reading titleUr.value and
     * bodyUr.value during composition means any change to those states recomposes this card.
     */
    @Composable
    operator fun invoke() {
        // The clip comes before the background so the fill follows the rounded corners, and the
        // border reuses the same 16dp shape. Padding is applied last, so the fields sit inside the
        // border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(StaffColors.card)
                .border(1.dp, StaffColors.line, RoundedCornerShape(16.dp))
                .padding(14.dp)
        ) {
            // Urdu text is entered right-to-left
            OutlinedTextField(
                value = titleUr.value,
                onValueChange = { titleUr.value = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(textDirection = TextDirection.Rtl),
                label = { Text("Title (ur)") },
                singleLine = true,
                colors = fieldColors,
            )
            Spacer(Modifier.height(8.dp))
            // The body field is multi-line and at least 180dp tall. The limit check is strictly
            // greater than, so 1500 words shows "1500 / 1500 words" in the muted colour, while
            // 1501 shows it in red.
            OutlinedTextField(
                value = bodyUr.value,
                onValueChange = { bodyUr.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 180.dp),
                textStyle = TextStyle(textDirection = TextDirection.Rtl),
                label = { Text("Body (ur) — main text") },
                supportingText = {
                    // Word count turns red once it exceeds the 1500-word limit
                    Text(
                        text = "$urWords / 1500 words",
                        modifier = Modifier.fillMaxWidth(),
                        color = if (urWords > 1500) StaffColors.red else StaffColors.mute,
                        textAlign = TextAlign.End,
                    )
                },
                colors = fieldColors,
            )
        }
    }
}
