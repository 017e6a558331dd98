package com.solmetro.staff.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Builds 96 pairs, midnight first, of a 24-hour key and a 12-hour label, e.g. "00:00" to "12:00
 * AM", "12:30" to "12:30 PM", "13:15" to "1:15 PM".
 */
private fun fifteenMinSlots(): List<Pair<String, String>> {
    val out = ArrayList<Pair<String, String>>()
    for (h in 0..23) {
        for (m in listOf(0, 15, 30, 45)) {
            // Locale.US keeps the digits ASCII, so keys always match "HH:MM" and their first two
            // characters parse as the hour.
            val hhmm = String.format(Locale.US, "%02d:%02d", h, m)
            val h12 = when {
                h == 0 -> 12
                h > 12 -> h - 12
                else -> h
            }
            val ap = if (h < 12) "AM" else "PM"
            out.add(hhmm to String.format(Locale.US, "%d:%02d %s", h12, m, ap))
        }
    }
    return out
}

/**
 * A key not in the catalog is shown as the raw key instead of being dropped.
 */
private fun slotLabel12h(hhmm: String, catalog: List<Pair<String, String>>): String =
    catalog.firstOrNull { it.first == hhmm }?.second ?: hhmm

/** Period chips + slot grid and max [maxSlots] selections. */
@Composable
private fun MeetingTimeSlotPicker(
    catalog: List<Pair<String, String>>,
    selected: MutableList<String>,
    maxSlots: Int = 3
) {
    // Period 0..3 = Morning, Afternoon, Evening, Night (night wraps past midnight).
    fun inPeriod(hhmm: String, p: Int): Boolean {
        // A key whose first two characters are not a number belongs to no period.
        val h = hhmm.take(2).toIntOrNull() ?: return false
        return when (p) {
            0 -> h in 5..11
            1 -> h in 12..16
            2 -> h in 17..20
            else -> h >= 21 || h <= 4
        }
    }

    var period by remember { mutableStateOf(0) }
    val periods = listOf("Morning", "Afternoon", "Evening", "Night")
    Text("Tap times to select (exactly $maxSlots)", color = StaffColors.mute, fontSize = 12.sp)
    Spacer(Modifier.height(6.dp))
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        periods.forEachIndexed { idx, label ->
            FilterChip(
                selected = period == idx,
                onClick = { period = idx },
                label = { Text(label, fontSize = 11.sp) }
            )
        }
    }
    Spacer(Modifier.height(6.dp))
    // Filtering keeps catalog order, so Night lists 00:00 to 04:45 before 21:00.
    val slots = catalog.filter { inPeriod(it.first, period) }
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 220.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        slots.chunked(3).forEach { row ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Selections made in other periods stay in the list, so the cap counts them too.
                row.forEach { (hhmm, label) ->
                    val on = selected.contains(hhmm)
                    // Once maxSlots are chosen, only the chosen chips stay enabled, so they can
                    // still be removed.
                    FilterChip(
                        selected = on,
                        onClick = {
                            if (on) selected.remove(hhmm)
                            else if (selected.size < maxSlots) selected.add(hhmm)
                        },
                        label = { Text(label, fontSize = 12.sp) },
                        modifier = Modifier.weight(1f),
                        enabled = on || selected.size < maxSlots
                    )
                }
                // Pads a short last row so every chip keeps a third of the width.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
    // Turns green only when the count reaches maxSlots.
    Text(
        "Selected ${selected.size}/$maxSlots: ${
            selected.joinToString(", ") { slotLabel12h(it, catalog) }.ifBlank { "none" }
        }",
        color = if (selected.size == maxSlots) StaffColors.green else StaffColors.mute,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}
