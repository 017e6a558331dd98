/*
 * Shows one staff user and lets an admin change their role, edit CARE credentials, upload a
 * certificate, switch the account between active and inactive, or delete it. reloadStaffUserDetail
 * fills the record and every form field. It runs when staffId changes and again after each change
 * made here. Role and active changes go through the local change helper. The CARE save, the
 * certificate upload and the delete are passed to their own functions with the shared busy and
 * error states. Delete asks for confirmation in a dialog first.
 */
package com.solmetro.staff.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmetro.staff.R
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun StaffUserDetailScreen(
    api: StaffApi,
    session: StaffSession,
    staffId: String,
    onBack: () -> Unit,
    onUpdated: () -> Unit,
) {
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf("") }
    // The loaded record, or null before the first successful load. The detail part of the screen
    // shows only once this is set.
    val row = remember { mutableStateOf<JSONObject?>(null) }
    // The role chips edit this copy. The record in row still holds the saved role until the next
    // reload.
    val role = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val careDegree = remember { mutableStateOf("") }
    val careExperience = remember { mutableStateOf("") }
    val careCertUrl = remember { mutableStateOf("") }
    val careSpecialty = remember { mutableStateOf("") }
    val careLicense = remember { mutableStateOf("") }
    // Set by the delete button and cleared by every path out of the dialog. Drawing the dialog
    // depends only on this flag.
    val confirmDelete = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // A local shortcut, so change and the effect below can refetch without repeating the thirteen
    // arguments.
    fun reload() = reloadStaffUserDetail(
        scope, session, api, staffId, loading, error, row, role,
        careDegree, careExperience, careCertUrl, careSpecialty, careLicense,
    )
    // Role change and activate / deactivate: one call each, then the record is loaded again.
    fun change(done: String, call: suspend (String) -> Unit) {
        // The launch happens on the screen's scope, so the work is cancelled if the screen leaves
        // composition. error is cleared at the start, but info is not, so an older success message
        // can stay on screen next to a new error.
        scope.launch {
            busy.value = true
            error.value = null
            try {
                call(session.token ?: throw IllegalStateException("no token"))
                info.value = done
                // The order is call, then info, then reload, so the message shows only after the
                // server call has returned without an exception. reload launches on its own, so
                // busy is cleared before the refetch ends.
                reload()
            } catch (e: Exception) {
                error.value = e.message
            } finally {
                busy.value = false
            }
        }
    }
    // A null uri means the picker was closed without a choice, and then nothing is uploaded.
    val pickCert = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // StaffUserDetailPickCert is called with the shared states, and its result is invoked
            // right away inside this coroutine.
            StaffUserDetailPickCert(
                session, api, staffId, busy, error, context, uri, careCertUrl, info, scope, loading, row, role,
                careDegree, careExperience, careSpecialty, careLicense,
            )()
        }
    }
    // The effect is keyed on staffId, so opening another user while this screen stays in
    // composition loads that user's record.
    LaunchedEffect(staffId) { reload() }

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
            Text(stringResource(R.string.staff_user_detail), color = StaffColors.ink, fontWeight = FontWeight.Bold)
        }
        error.value?.let { Text(it, color = StaffColors.red) }
        if (info.value.isNotBlank()) Text(info.value, color = StaffColors.green)
        val u = row.value
        // With no record yet, the spinner shows only during loading. After a failed first load,
        // only the error text is left.
        if (u == null) {
            if (loading.value) CircularProgressIndicator(color = StaffColors.green)
        } else {
            val active = u.optBoolean("active")
            // isNull covers both a missing key and a JSON null, and either one shows the
            // never-logged-in text.
            val lastLogin = if (u.isNull("lastLoginAt")) stringResource(R.string.never_logged_in) else u.optString("lastLoginAt")
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
                    .background(StaffColors.card, RoundedCornerShape(14.dp))
                    .padding(14.dp),
            ) {
                Text(u.optString("displayName"), color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.staff_user_meta, u.optString("email"), lastLogin), color = StaffColors.mute, fontSize = 13.sp)
                Text(stringResource(R.string.role_label, u.optString("role")), color = StaffColors.greenDark)
                Text(stringResource(if (active) R.string.staff_active else R.string.staff_inactive), color = if (active) StaffColors.green else StaffColors.red)
            }

            StaffRoleChips(role)
            // activeAdmins is counted during reload. For example, if this user is the only active
            // ADMIN, the count is 1 and the note shows. With two active admins, it does not.
            if (u.optString("role") == "ADMIN" && active && u.optInt("activeAdmins") == 1) {
                Text(stringResource(R.string.sole_admin_note), color = StaffColors.amber, fontSize = 13.sp)
            }
            StaffTextField(reason, R.string.role_reason)
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = {
                    change("Role saved") { tok ->
                        api.setStaffRole(tok, staffId, role.value, reason.value)
                        // The reason is cleared only when setStaffRole returns without throwing.
                        // After a failure, the text stays so it can be sent again.
                        reason.value = ""
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = StaffColors.green),
            ) { Text(stringResource(R.string.save_role)) }

            // This follows the chip choice, not the saved role, so picking CARE shows the
            // credential fields before the role itself is saved.
            if (role.value == "CARE") {
                CareProfileFields(careDegree, careExperience, careSpecialty, careLicense, careCertUrl, !busy.value) { pickCert.launch("image/*") }
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = {
                        scope.launch {
                            // saveCareProfile gets the reload states as well as the form fields
                            // and the busy and error states.
                            saveCareProfile(
                                session, api, staffId, busy, error, careDegree, careExperience, careCertUrl,
                                careSpecialty, careLicense, info, scope, loading, row, role,
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = StaffColors.green),
                ) { Text(stringResource(R.string.save_care_profile)) }
            }

            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { change(if (active) "Deactivated" else "Activated") { tok -> api.setStaffActive(tok, staffId, !active) } },
                    enabled = !busy.value,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                ) { Text(stringResource(if (active) R.string.deactivate else R.string.activate)) }
                OutlinedButton(
                    onClick = { confirmDelete.value = true },
                    enabled = !busy.value,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                ) { Text(stringResource(R.string.delete_staff), color = StaffColors.red) }
            }
        }
    }

    // The dialog sits outside the scrolling column, so it doesn't depend on whether a record has
    // loaded.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text(stringResource(R.string.delete_staff)) },
            text = { Text("Delete this staff user for good?") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    scope.launch { removeStaffUser(session, api, staffId, onUpdated, busy, error) }
                }) { Text("Delete", color = StaffColors.red) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Loads the staff list (there is no single-user call) and picks [userId]; fills [row] (with the
 * count of active admins added as "activeAdmins") and the form states.
 */
fun reloadStaffUserDetail(
    scope: CoroutineScope,
    session: StaffSession,
    api: StaffApi,
    userId: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    row: MutableState<JSONObject?>,
    role: MutableState<String>,
    careDegree: MutableState<String>,
    careExperience: MutableState<String>,
    careCertUrl: MutableState<String>,
    careSpecialty: MutableState<String>,
    careLicense: MutableState<String>,
) {
    // loading becomes true here, but error is not cleared, so a message from an earlier step stays
    // visible through the refetch.
    scope.launch {
        loading.value = true
        try {
            val all = api.staffUsers(session.token ?: throw IllegalStateException("no token"))
            // The JSON array becomes a list, so the search and the admin count below can each go
            // over it once.
            val users = (0 until all.length()).map { all.getJSONObject(it) }
            // If no user has this id, the code throws "not_found" into error. row and the form
            // keep what they had before.
            val u = users.firstOrNull { it.optString("id") == userId } ?: throw IllegalStateException("not_found")
            // This adds a field to the chosen user object. For example, users with roles ADMIN
            // (active), ADMIN (inactive) and CARE (active) give activeAdmins = 1.
            u.put("activeAdmins", users.count { it.optString("role") == "ADMIN" && it.optBoolean("active") })
            // The null check turns a JSON null into an empty string. Without it, optString would
            // put the literal text "null" into the form fields.
            fun JSONObject.text(key: String) = if (isNull(key)) "" else optString(key)
            role.value = u.text("role")
            careDegree.value = u.text("careDegree")
            careExperience.value = u.text("careExperience")
            careCertUrl.value = u.text("careCertificateUrl")
            careSpecialty.value = u.text("careSpecialty")
            careLicense.value = u.text("careLicenseNo")
            // row is set last, after all the form states, so the detail part appears with its
            // fields already filled.
            row.value = u
        } catch (e: Exception) {
            // A missing token, a failed fetch or an unknown id all end here as the exception
            // message.
            error.value = e.message
        } finally {
            loading.value = false
        }
    }
}
