/*
 * Renders the staff patient list, and the layout depends on whether the user's role is "ADMIN".
 * Every read goes through reloadPatientLists, run by a LaunchedEffect keyed on a tick counter, the
 * search query and the include-inactive flag. Every write goes through runPatientAction, which
 * calls the API with the session token and increments tick on success, so the effect reloads the
 * lists. Confirmations are held as a PendingPatientAction in state: a button stores one, and the
 * dialog at the end of the screen launches its call only on OK. Both helpers write the shared busy
 * and error states, which are shown at the top of the column, and runPatientAction also writes
 * notice.
 */
package com.solmetro.staff.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmetro.staff.R
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.data.StaffUser
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** A confirm dialog waiting for OK: its question, the text shown when done, and the call to make. */
private class PendingPatientAction(val question: Int, val done: String?, val call: suspend (String) -> Unit)

/**
 * CARE: my patients and my active assignments. ADMIN: two tabs, active assignments (with end) and
 * the directory (search, include inactive, assign to CARE staff, hide / restore, delete).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PatientsListScreen(
    api: StaffApi,
    session: StaffSession,
    staff: StaffUser,
    onBack: () -> Unit,
    onOpenPatient: (String, String) -> Unit,
) {
    /**
     * A plain string compare, so any role other than "ADMIN" gets the CARE layout.
     */
    val admin = staff.role == "ADMIN"
    val scope = rememberCoroutineScope()
    /**
     * Starts true so the spinner shows before the first load ends; reloadPatientLists clears it in
     * its finally block.
     */
    val busy = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    /**
     * Carries no data: runPatientAction increments it after a successful call, which changes a
     * LaunchedEffect key and forces a reload.
     */
    val tick = remember { mutableStateOf(0) }
    /**
     * These lists start as null, not empty, so PatientRows can tell "not loaded yet" (draw
     * nothing) from "loaded with no rows" (draw the empty text).
     */
    val mine = remember { mutableStateOf<List<JSONObject>?>(null) }
    val assignments = remember { mutableStateOf<List<JSONObject>?>(null) }
    val directory = remember { mutableStateOf<List<JSONObject>?>(null) }
    /**
     * Filled only on the admin path and only with active CARE users; the dropdown selects from it
     * by id.
     */
    val careStaff = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val query = remember { mutableStateOf("") }
    val includeInactive = remember { mutableStateOf(false) }
    /**
     * True shows the directory tab, false shows the active assignments tab.
     */
    val allTab = remember { mutableStateOf(true) }
    /**
     * A blank id means nothing is chosen yet; the assign button checks both ids before calling the
     * API.
     */
    val pickPatientId = remember { mutableStateOf("") }
    val pickPatientName = remember { mutableStateOf("") }
    val pickStaffId = remember { mutableStateOf("") }
    val staffMenuOpen = remember { mutableStateOf(false) }
    val reason = remember { mutableStateOf("") }
    /**
     * The per-patient actions dialog and the confirm dialog are separate states, so an action can
     * close the first and open the second without both showing at once.
     */
    val actionsFor = remember { mutableStateOf<JSONObject?>(null) }
    val pending = remember { mutableStateOf<PendingPatientAction?>(null) }

    /**
     * Resolved here during composition because the button's onClick lambda is not composable and
     * cannot call stringResource.
     */
    val needPatient = stringResource(R.string.assign_need_patient)
    val needStaff = stringResource(R.string.assign_need_staff)
    val assignedText = stringResource(R.string.assign_saved)
    val unassignedText = stringResource(R.string.unassigned_ok)

    // Typing in the search or flipping include inactive reloads; the effect's scope cancels a
    // load still running for the previous query.
    LaunchedEffect(tick.value, query.value, includeInactive.value) {
        reloadPatientLists(api, session, admin, query.value, includeInactive.value, busy, error, mine, assignments, directory, careStaff)
    }

    /**
     * Runs on the screen's remembered scope, so unlike a reload it is not cancelled by a change in
     * the query or the filter.
     */
    fun launchAction(done: String?, call: suspend (String) -> Unit) {
        scope.launch { runPatientAction(session, busy, error, notice, tick, done, call) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(StaffColors.surface)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("←", style = MaterialTheme.typography.headlineSmall) }
            Text(stringResource(R.string.patients_title), color = StaffColors.ink, fontWeight = FontWeight.Bold)
        }
        Text(
            stringResource(R.string.patients_hint),
            color = StaffColors.mute,
            fontSize = 13.sp,
            modifier = Modifier.padding(start = 12.dp, end = 4.dp),
        )
        Spacer(Modifier.height(12.dp))
        // Error and notice can both be set; runPatientAction clears both before each call, while a
        // reload only writes error.
        error.value?.let { Text(it, color = StaffColors.red, modifier = Modifier.padding(bottom = 8.dp)) }
        notice.value?.let { Text(it, color = StaffColors.green, modifier = Modifier.padding(bottom = 8.dp)) }
        // Lists keep their previous rows while the spinner shows, because the reload replaces each
        // list only after its own call returns.
        if (busy.value) CircularProgressIndicator(color = StaffColors.green)

        if (!admin) {
            SectionTitle(stringResource(R.string.my_patients))
            // CARE cards get an empty actions slot, so the only interaction is tapping the card to
            // open the chart.
            PatientRows(mine.value, R.string.patients_empty) { p -> PatientCard(p, onOpenPatient) {} }
            Text(stringResource(R.string.admin_delete_locked), color = StaffColors.mute, fontSize = 12.sp)
            SectionTitle(stringResource(R.string.active_assignments))
            // Passing null for onEnd hides the end button for CARE users.
            PatientRows(assignments.value, R.string.assignments_empty) { a -> AssignmentCard(a, onOpenPatient, null) }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = !allTab.value,
                    onClick = { allTab.value = false },
                    label = { Text(stringResource(R.string.tab_active_assignments)) },
                )
                FilterChip(
                    selected = allTab.value,
                    onClick = { allTab.value = true },
                    label = { Text(stringResource(R.string.tab_all_patients)) },
                )
            }
            if (!allTab.value) {
                SectionTitle(stringResource(R.string.active_assignments))
                PatientRows(assignments.value, R.string.assignments_empty) { a ->
                    AssignmentCard(a, onOpenPatient) {
                        // The end call is only stored here; it runs only if OK is pressed in the
                        // pending dialog, and it captures this row's assignment id.
                        pending.value = PendingPatientAction(R.string.unassign_confirm, unassignedText) { t ->
                            api.endAssignment(t, a.optString("id"))
                        }
                    }
                }
            } else {
                SectionTitle(stringResource(R.string.directory_title))
                // Each keystroke changes query, which restarts the LaunchedEffect and cancels the
                // load still running for the old text.
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    label = { Text(stringResource(R.string.search_patients)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                TextButton(onClick = { includeInactive.value = !includeInactive.value }) {
                    IncludeInactiveLabel(includeInactive)()
                }

                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(StaffColors.card, RoundedCornerShape(14.dp))
                        .padding(12.dp),
                ) {
                    Text(stringResource(R.string.assign_to_care), color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
                    // The name is only for display; the assign call sends pickPatientId.
                    Text(
                        if (pickPatientId.value.isBlank()) stringResource(R.string.assign_pick_patient)
                        else stringResource(R.string.assign_selected, pickPatientName.value),
                        color = StaffColors.mute,
                        fontSize = 13.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The label is looked up by id on every composition, so if the picked id is no
                    // longer in careStaff after a reload, the field shows an empty string.
                    val staffLabel = careStaff.value.firstOrNull { it.optString("id") == pickStaffId.value }
                        ?.optString("displayName").orEmpty()
                    ExposedDropdownMenuBox(
                        expanded = staffMenuOpen.value,
                        onExpandedChange = { staffMenuOpen.value = it },
                    ) {
                        with(StaffDropdownContent(staffLabel, staffMenuOpen, careStaff, pickStaffId)) { invoke() }
                    }
                    OutlinedTextField(
                        value = reason.value,
                        onValueChange = { reason.value = it },
                        label = { Text(stringResource(R.string.assign_reason)) },
                        placeholder = { Text(stringResource(R.string.assign_reason_hint)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    Button(
                        onClick = {
                            notice.value = null
                            when {
                                // Only the first missing value is reported; notice was cleared
                                // just above so an old success text does not sit beside the new
                                // error.
                                pickPatientId.value.isBlank() -> error.value = needPatient
                                pickStaffId.value.isBlank() -> error.value = needStaff
                                else -> {
                                    // Copied into locals before the fields are reset below,
                                    // because the launched call runs later and would otherwise
                                    // read the cleared state.
                                    val pid = pickPatientId.value
                                    val sid = pickStaffId.value
                                    val why = reason.value
                                    launchAction(assignedText) { t -> api.assignPatient(t, pid, sid, why) }
                                    // The form is reset as soon as the call is launched, before it
                                    // returns, so it is empty again whether the assign succeeds or
                                    // fails.
                                    pickPatientId.value = ""
                                    pickStaffId.value = ""
                                    reason.value = ""
                                }
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = StaffColors.green),
                    ) { Text(stringResource(R.string.assign_save)) }
                }
                Spacer(Modifier.height(8.dp))
                PatientRows(directory.value, R.string.patients_empty) { p ->
                    PatientCard(p, onOpenPatient) {
                        // Only fills the assign form above; nothing is sent until the save button
                        // is pressed, and any earlier error text is cleared.
                        TextButton(onClick = {
                            pickPatientId.value = p.optString("id")
                            pickPatientName.value = p.optString("name")
                            error.value = null
                        }) { Text(stringResource(R.string.patient_assign)) }
                        // Does the same as tapping the card body.
                        TextButton(onClick = { onOpenPatient(p.optString("id"), p.optString("name")) }) {
                            Text(stringResource(R.string.patient_chart))
                        }
                        TextButton(onClick = { actionsFor.value = p }) { Text(stringResource(R.string.patient_more)) }
                    }
                }
            }
        }
    }

    /**
     * Drawn outside the scrolling column so the dialog is not part of the list content; the id is
     * read once for every button below.
     */
    actionsFor.value?.let { p ->
        val id = p.optString("id")
        AlertDialog(
            onDismissRequest = { actionsFor.value = null },
            title = { Text(stringResource(R.string.patient_actions)) },
            text = {
                Column {
                    Text(p.optString("name"), color = StaffColors.ink)
                    // optBoolean defaults to true here, so a row with no "active" key is treated
                    // as active and offers hide rather than restore, matching the badge rule in
                    // PatientCard.
                    if (p.optBoolean("active", true)) {
                        TextButton(onClick = {
                            actionsFor.value = null
                            pending.value = PendingPatientAction(R.string.patient_hide_confirm, null) { t ->
                                api.setPatientActive(t, id, false)
                            }
                        }) { Text(stringResource(R.string.patient_hide)) }
                    } else {
                        // Restore runs at once with no confirmation, unlike hide and delete, and
                        // passes null so no notice text is shown, only the reload.
                        TextButton(onClick = {
                            actionsFor.value = null
                            launchAction(null) { t -> api.setPatientActive(t, id, true) }
                        }) { Text(stringResource(R.string.patient_restore)) }
                    }
                    // Each button clears actionsFor before it sets pending or launches, so only
                    // one dialog is open at a time.
                    TextButton(onClick = {
                        actionsFor.value = null
                        pending.value = PendingPatientAction(R.string.patient_delete_confirm, null) { t ->
                            api.deletePatient(t, id)
                        }
                    }) { Text(stringResource(R.string.patient_delete), color = StaffColors.red) }
                }
            },
            confirmButton = { TextButton(onClick = { actionsFor.value = null }) { Text("Close") } },
        )
    }

    /**
     * OK clears pending first and then launches the stored call with its done text; Cancel or a
     * dismiss drops the action without calling anything.
     */
    pending.value?.let { action ->
        AlertDialog(
            onDismissRequest = { pending.value = null },
            text = { Text(stringResource(action.question)) },
            confirmButton = {
                TextButton(onClick = {
                    pending.value = null
                    launchAction(action.done, action.call)
                }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = { TextButton(onClick = { pending.value = null }) { Text("Cancel") } },
        )
    }
}

/** The dropdown field's label (called by StaffDropdownContent). */
@Composable
internal fun StaffFieldLabel() {
    Text(stringResource(R.string.assign_staff))
}

/** The dropdown field's open / closed arrow (called by StaffDropdownContent). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun StaffFieldTrailingIcon(staffMenuOpen: MutableState<Boolean>) {
    // Reads the same state the dropdown box uses for expanded, so the arrow flips when the menu
    // opens.
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = staffMenuOpen.value)
}

/** One CARE staff member in the dropdown (called by StaffMenuItems). */
@Composable
internal fun StaffItemText(u: JSONObject) {
    // optString returns an empty string for a missing key, so a user without an email shows a
    // blank second line.
    Column {
        Text(u.optString("displayName"), color = StaffColors.ink)
        Text(u.optString("email"), color = StaffColors.mute, fontSize = 12.sp)
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Top padding separates each section from the list above it.
    Text(text, color = StaffColors.ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 14.dp, bottom = 6.dp))
}

/** Nothing while the first load runs, the empty text for an empty list, else one card per row. */
@Composable
private fun PatientRows(rows: List<JSONObject>?, emptyText: Int, card: @Composable (JSONObject) -> Unit) {
    // A null list draws nothing, an empty list draws the empty text, and otherwise each row is
    // passed to the card lambda in order.
    when {
        rows == null -> Unit
        rows.isEmpty() -> Text(stringResource(emptyText), color = StaffColors.mute, fontSize = 13.sp)
        else -> rows.forEach { card(it) }
    }
}

/** A patient: name, phone, assigned staff and the inactive badge; tapping it opens the chart. */
@Composable
private fun PatientCard(p: JSONObject, onOpenPatient: (String, String) -> Unit, actions: @Composable () -> Unit) {
    // The vertical padding comes before background, so the gap lies outside the card; the inner 12
    // dp comes after clickable, so it is inside the tappable area.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(StaffColors.card, RoundedCornerShape(14.dp))
            .clickable { onOpenPatient(p.optString("id"), p.optString("name")) }
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(p.optString("name"), color = StaffColors.ink, fontWeight = FontWeight.Bold)
            if (!p.optBoolean("active", true)) {
                Text(
                    stringResource(R.string.patient_inactive_badge),
                    color = StaffColors.red,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .background(StaffColors.redLight, RoundedCornerShape(8.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }
        Text(p.optString("phoneE164"), color = StaffColors.mute, fontSize = 12.sp)
        // isNull is true both for a missing key and for a JSON null, so the arrow line shows only
        // when a staff name is present.
        if (!p.isNull("assignedStaffName")) {
            Text("→ " + p.optString("assignedStaffName"), color = StaffColors.mute, fontSize = 12.sp)
        }
        // The action buttons sit inside the clickable card but handle their own taps.
        Row { actions() }
    }
}

/** An active assignment; tapping it opens the patient's chart, onEnd (admin) asks to end it. */
@Composable
private fun AssignmentCard(a: JSONObject, onOpenPatient: (String, String) -> Unit, onEnd: (() -> Unit)?) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(StaffColors.card, RoundedCornerShape(14.dp))
            .clickable { onOpenPatient(a.optString("patientId"), a.optString("patientName")) }
            .padding(12.dp),
    ) {
        Text(a.optString("patientName"), color = StaffColors.ink, fontWeight = FontWeight.Bold)
        // take(10) keeps the first ten characters of startedAt, which for an ISO-8601 timestamp is
        // the year-month-day part; a shorter string is shown whole.
        Text(
            "→ ${a.optString("staffName")} · ${a.optString("reason")} · ${a.optString("startedAt").take(10)}",
            color = StaffColors.mute,
            fontSize = 12.sp,
        )
        if (onEnd != null) {
            TextButton(onClick = onEnd) { Text(stringResource(R.string.unassign), color = StaffColors.red) }
        }
    }
}

/**
 * An empty array gives an empty list; an element that is not an object makes getJSONObject throw,
 * and the reload's catch turns that into the error text.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/**
 * CARE: my patients and my assignments. ADMIN: active assignments, the directory for the query
 * (patientDirectory drops queries under 2 letters) and the active CARE staff for the dropdown.
 */
private suspend fun reloadPatientLists(
    api: StaffApi,
    session: StaffSession,
    admin: Boolean,
    query: String,
    includeInactive: Boolean,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    mine: MutableState<List<JSONObject>?>,
    assignments: MutableState<List<JSONObject>?>,
    directory: MutableState<List<JSONObject>?>,
    careStaff: MutableState<List<JSONObject>>,
) {
    // busy is set before the token check, so a missing token still ends with busy cleared in
    // finally.
    busy.value = true
    try {
        // A missing token becomes an exception caught below, so the screen shows "no token" as its
        // error.
        val token = session.token ?: throw IllegalStateException("no token")
        // Assignments load first for both roles; if this call throws, the role-specific lists
        // below keep their old values.
        assignments.value = api.patientAssignments(token).objects()
        if (admin) {
            directory.value = api.patientDirectory(token, query, includeInactive).objects()
            // optBoolean defaults to false here, so a user must have "active" set to true
            // explicitly and a role of exactly "CARE" to appear in the dropdown.
            careStaff.value = api.staffUsers(token).objects()
                .filter { it.optBoolean("active") && it.optString("role") == "CARE" }
        } else {
            mine.value = api.myPatients(token).objects()
        }
    } catch (e: CancellationException) {
        // Rethrown so that a load cancelled by a new query ends quietly instead of showing the
        // cancellation as an error; finally still clears busy.
        throw e
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}

/** Runs one admin call, then shows [done] (if any) and bumps [tick] so the lists reload. */
private suspend fun runPatientAction(
    session: StaffSession,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    tick: MutableState<Int>,
    done: String?,
    call: suspend (String) -> Unit,
) {
    // Old error and notice texts are cleared up front so they do not stay on screen during the new
    // call.
    busy.value = true
    error.value = null
    notice.value = null
    try {
        // The token is read when the call runs, not when the action was created or confirmed.
        call(session.token ?: throw IllegalStateException("no token"))
        notice.value = done
        // tick changes only on success, so a failed call leaves the lists as they were and shows
        // only the error.
        tick.value++
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
