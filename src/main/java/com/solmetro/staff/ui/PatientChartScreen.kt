/*
 * Renders one patient's chart as a stack of cards and lets staff act on it: add care notes, send
 * or hide care tips, and add or remove medicine plans, with a chat or schedule thread at the
 * bottom. All chart content comes from one JSON object in the data holder, fetched by reload. The
 * actions shown here (hiding a tip, saving a plan) set busy, call StaffApi, post a short message
 * and then call reload, which refreshes data in its own coroutine. The composable owns every state
 * holder and passes the same MutableState objects into the action functions, which write to them
 * directly. JSON is read through opt getters plus rows and strings, so missing keys show as blank
 * text or empty lists.
 */
package com.solmetro.staff.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun PatientChartScreen(
    api: StaffApi,
    session: StaffSession,
    patientId: String,
    displayName: String,
    onBack: () -> Unit,
) {
    // One scope runs both the button actions and the reload coroutines they start, so all of them
    // are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Loading starts true, so the spinner shows until the first fetch ends.
    val loading = remember { mutableStateOf(true) }
    val err = remember { mutableStateOf<String?>(null) }
    val data = remember { mutableStateOf<JSONObject?>(null) }
    // A single busy flag is shared by every action button, so all of them are disabled while any
    // one action runs.
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf("") }
    val tipTitle = remember { mutableStateOf("") }
    val tipBody = remember { mutableStateOf("") }
    val showMedForm = remember { mutableStateOf(false) }
    val medName = remember { mutableStateOf("") }
    val medDose = remember { mutableStateOf("") }
    // The times field starts pre-filled in the format saveMedPlan splits. A successful save clears
    // name and dose but leaves this text in place.
    val medTimes = remember { mutableStateOf("08:00, 20:00") }
    // The mode selects what ScheduleChatScreen shows and is changed only by the filter chips
    // below.
    val mode = remember { mutableStateOf(StaffCareThreadMode.CHAT) }

    // Keyed on patientId, so opening a different patient fetches again. reload launches into scope
    // and returns at once.
    LaunchedEffect(patientId) { reload(scope, session, api, patientId, loading, err, data) }

    val chart = data.value
    // Patient stays null until the chart loads, so every read of it uses safe calls.
    val patient = chart?.optJSONObject("patient")
    // Opened from an alert popup the name may be blank: the loaded patient's name stands in.
    val name = displayName.ifBlank { patient?.optString("name").orEmpty() }
    val green = ButtonDefaults.buttonColors(containerColor = StaffColors.green)

    // The header row stays fixed. The inner column takes the remaining height via weight(1f) and
    // scrolls the cards on its own.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(StaffColors.surface)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("←", style = MaterialTheme.typography.headlineSmall) }
            Text(name.ifBlank { stringResource(R.string.patient_chart) }, color = StaffColors.ink, fontWeight = FontWeight.Bold)
        }
        // optString gives empty text for a missing key, so the blank check hides the phone line
        // when the key is absent.
        patient?.optString("phoneE164")?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = StaffColors.mute, fontSize = 13.sp, modifier = Modifier.padding(start = 12.dp))
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        ) {
            err.value?.let { Text(it, color = StaffColors.red, modifier = Modifier.padding(vertical = 4.dp)) }
            msg.value?.let { Text(it, color = StaffColors.green, modifier = Modifier.padding(vertical = 4.dp)) }
            // The spinner appears only before the first chart arrives. During the reload after an
            // action, the old chart stays on screen without a spinner.
            if (loading.value && chart == null) CircularProgressIndicator(color = StaffColors.green)
            if (chart != null) {
                ChartCard(stringResource(R.string.latest_vitals)) {
                    // take(10) keeps the first ten characters of recordedAt, which for an ISO-8601
                    // timestamp is the date part.
                    rows(chart.optJSONArray("vitals")).forEach { v ->
                        Text(
                            "${v.optString("kind")}: ${v.optString("value")} ${v.optString("unit")} · ${v.optString("recordedAt").take(10)}",
                            color = StaffColors.ink,
                        )
                    }
                }
                ChartCard(stringResource(R.string.today_meds)) {
                    val today = rows(chart.optJSONArray("todayMeds"))
                    if (today.isEmpty()) Text(stringResource(R.string.no_today_meds), color = StaffColors.mute)
                    // A taken dose gets a check mark appended; missing keys make taken false.
                    today.forEach { m ->
                        Text(
                            "${m.optString("time")} · ${m.optString("medicineName")} · ${m.optString("doseText")}" +
                                if (m.optBoolean("taken")) " ✓" else "",
                            color = StaffColors.ink,
                        )
                    }
                }
                ChartCard(stringResource(R.string.care_notes)) {
                    OutlinedTextField(
                        value = note.value,
                        onValueChange = { note.value = it },
                        label = { Text(stringResource(R.string.add_note)) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // A blank note is not sent: the button stays off until there is text.
                    Button(
                        onClick = { scope.launch { addCareNote(session, api, patientId, busy, note, msg, scope, loading, err, data) } },
                        enabled = !busy.value && note.value.isNotBlank(),
                        colors = green,
                    ) { Text(stringResource(R.string.save_note)) }
                    rows(chart.optJSONArray("notes")).forEach { n ->
                        Text(n.optString("note"), color = StaffColors.ink, modifier = Modifier.padding(top = 6.dp))
                        Text("${n.optString("authorName")} · ${n.optString("createdAt").take(10)}", color = StaffColors.mute, fontSize = 12.sp)
                    }
                }
                ChartCard(stringResource(R.string.care_tips)) {
                    // Consent counts only if the patient object exists and careTipsConsent is
                    // true. A missing key therefore locks both fields and the send button.
                    val consent = patient?.optBoolean("careTipsConsent") == true
                    if (!consent) {
                        Text(stringResource(R.string.consent_locked), color = StaffColors.red)
                        Text(stringResource(R.string.tips_need_allow), color = StaffColors.mute, fontSize = 13.sp)
                    }
                    OutlinedTextField(
                        value = tipTitle.value,
                        onValueChange = { tipTitle.value = it },
                        label = { Text(stringResource(R.string.tip_title)) },
                        enabled = consent,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = tipBody.value,
                        onValueChange = { tipBody.value = it },
                        label = { Text(stringResource(R.string.tip_body)) },
                        enabled = consent,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Sending needs consent, no action running, and a non-blank title and body.
                    Button(
                        onClick = { scope.launch { submitCareTip(session, api, patientId, busy, tipTitle, tipBody, msg, scope, loading, err, data) } },
                        enabled = consent && !busy.value && tipTitle.value.isNotBlank() && tipBody.value.isNotBlank(),
                        colors = green,
                    ) { Text(stringResource(R.string.send_tip)) }
                    val tips = rows(chart.optJSONArray("tips"))
                    if (tips.isEmpty()) Text(stringResource(R.string.no_tips), color = StaffColors.mute)
                    tips.forEach { t ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(t.optString("title"), color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
                                Text(t.optString("body"), color = StaffColors.mute, fontSize = 13.sp)
                            }
                            // Hidden tips stay in the list with a label in place of the button.
                            // The hide button passes the whole tip object, whose id hideTip reads.
                            if (t.optBoolean("hidden")) {
                                Text("Hidden", color = StaffColors.mute, fontSize = 12.sp)
                            } else {
                                TextButton(
                                    onClick = { scope.launch { hideTip(session, api, patientId, t, busy, msg, scope, loading, err, data) } },
                                    enabled = !busy.value,
                                ) { Text(stringResource(R.string.hide_tip)) }
                            }
                        }
                    }
                }
                ChartCard(stringResource(R.string.med_plans)) {
                    val plans = rows(chart.optJSONArray("medPlans"))
                    if (plans.isEmpty()) Text(stringResource(R.string.no_meds), color = StaffColors.mute)
                    plans.forEach { p ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(p.optString("medicineName"), color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
                                Text(
                                    "${p.optString("doseText")} · ${strings(p.optJSONArray("scheduleTimes")).joinToString(", ")}",
                                    color = StaffColors.mute,
                                    fontSize = 13.sp,
                                )
                            }
                            TextButton(
                                onClick = { scope.launch { removeMedPlan(session, api, patientId, p, busy, msg, scope, loading, err, data) } },
                                enabled = !busy.value,
                            ) { Text(stringResource(R.string.remove_med), color = StaffColors.red) }
                        }
                    }
                    // Only saveMedPlan sets showMedForm back to false, after a successful save, so
                    // an opened form stays open until then.
                    if (!showMedForm.value) {
                        OutlinedButton(onClick = { showMedForm.value = true }) { Text(stringResource(R.string.add_med)) }
                    } else {
                        OutlinedTextField(
                            value = medName.value,
                            onValueChange = { medName.value = it },
                            label = { Text(stringResource(R.string.med_name)) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = medDose.value,
                            onValueChange = { medDose.value = it },
                            label = { Text(stringResource(R.string.med_dose)) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = medTimes.value,
                            onValueChange = { medTimes.value = it },
                            label = { Text("Times (HH:MM, comma-separated)") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Button(
                            onClick = {
                                scope.launch {
                                    saveMedPlan(session, api, patientId, medName, medDose, medTimes, showMedForm, busy, msg, scope, loading, err, data)
                                }
                            },
                            enabled = !busy.value && medName.value.isNotBlank() && medTimes.value.isNotBlank(),
                            colors = green,
                        ) { Text(stringResource(R.string.save_med)) }
                    }
                }
            }
            // This card sits outside the chart check, so it renders while loading and after a
            // failed load. The name it receives may be blank until then.
            ChartCard("Care thread") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    StaffCareThreadMode.entries.forEach { m ->
                        FilterChip(
                            selected = mode.value == m,
                            onClick = { mode.value = m },
                            label = { Text(if (m == StaffCareThreadMode.CHAT) "Chat" else "Schedule") },
                        )
                    }
                }
                // The selected mode is passed on each recomposition, so tapping a chip switches
                // the thread view.
                ScheduleChatScreen(api, session, patientId, name, mode.value)
            }
        }
    }
}

@Composable
private fun ChartCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .background(StaffColors.card, RoundedCornerShape(14.dp))
            .padding(14.dp),
    ) {
        Text(title, color = StaffColors.ink, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        content()
    }
}

/**
 * mapNotNull drops entries that are not objects, so indexes in the result can differ from those in
 * the array.
 */
private fun rows(a: JSONArray?): List<JSONObject> =
    if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

/**
 * Each entry becomes text via optString, so this list never holds null.
 */
private fun strings(a: JSONArray?): List<String> =
    if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }

/** The chart's reload: fetches the chart into [data]; the chart actions call it after a change. */
internal fun reload(
    scope: CoroutineScope,
    session: StaffSession,
    api: StaffApi,
    patientId: String,
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    data: MutableState<JSONObject?>,
) {
    // Because the fetch runs in a new coroutine, callers resume before it finishes, and their
    // finally blocks clear busy first.
    scope.launch {
        loading.value = true
        try {
            // A missing token is thrown here and caught below, so err shows no token.
            data.value = api.patientChart(session.token ?: throw IllegalStateException("no token"), patientId)
            // A successful fetch clears the error left by an earlier failed fetch or action.
            err.value = null
        } catch (e: Exception) {
            // On failure data is left unchanged, so the previous chart stays visible under the
            // error.
            err.value = e.message
        } finally {
            loading.value = false
        }
    }
}

/**
 * Hides one tip on the server, then refreshes the chart. busy covers only the hide call, because
 * reload returns before its fetch completes.
 */
private suspend fun hideTip(
    session: StaffSession,
    api: StaffApi,
    patientId: String,
    tip: JSONObject,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    data: MutableState<JSONObject?>,
) {
    busy.value = true
    try {
        // getString throws when the tip has no id; the catch below shows that message in err.
        api.hideCareTip(session.token ?: throw IllegalStateException("no token"), patientId, tip.getString("id"))
        // The message is set before reload, so it appears while the refresh runs.
        msg.value = "Tip hidden"
        reload(scope, session, api, patientId, loading, err, data)
    } catch (e: Exception) { err.value = e.message } finally { busy.value = false }
}

/** Times are typed as "08:00, 20:00"; the plan starts today and runs every day. */
private suspend fun saveMedPlan(
    session: StaffSession,
    api: StaffApi,
    patientId: String,
    name: MutableState<String>,
    dose: MutableState<String>,
    times: MutableState<String>,
    showForm: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    data: MutableState<JSONObject?>,
) {
    // Setting busy disables every action button until the finally block clears it.
    busy.value = true
    try {
        val t = session.token ?: throw IllegalStateException("no token")
        // The text is split on commas, trimmed and stripped of empty pieces, so 08:00, 20:00,
        // gives [08:00, 20:00].
        val list = times.value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // Name and dose are trimmed. LocalDate.now() uses the device's default time zone, and
        // toString gives the ISO yyyy-MM-dd form.
        api.createMedPlan(t, patientId, name.value.trim(), dose.value.trim(), list, LocalDate.now().toString())
        // These run only after createMedPlan returns. On failure the typed values and the open
        // form stay, so the user can retry.
        name.value = ""; dose.value = ""; showForm.value = false; msg.value = "Plan saved"
        // The reload picks up the new plan; its result arrives after this function has returned.
        reload(scope, session, api, patientId, loading, err, data)
    } catch (e: Exception) { err.value = e.message } finally { busy.value = false }
}
