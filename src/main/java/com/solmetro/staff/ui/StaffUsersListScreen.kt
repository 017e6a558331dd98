/*
 * Shows the staff user list with a button to add a user. On first composition it fetches every
 * staff user into three pieces of remembered state: rows, loading flag and error. The screen
 * derives a plain list of JSON objects from those rows on each recomposition and splits it into an
 * active group and an inactive group. Tapping a row hands that user's id to the caller.
 */
package com.solmetro.staff.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmetro.staff.R
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import org.json.JSONArray
import org.json.JSONObject

/**
 * The caller supplies navigation through the three callbacks, and this function performs no
 * navigation itself. The loaded rows live only in remembered state, so they are dropped when the
 * screen leaves composition and fetched again when it returns.
 */
@Composable
fun StaffUsersListScreen(
    api: StaffApi,
    session: StaffSession,
    onBack: () -> Unit,
    onAddUser: () -> Unit,
    onOpenStaffUser: (String) -> Unit,
) {
    // Stays null until the first successful load; a failed load leaves it untouched.
    val rows = remember { mutableStateOf<JSONArray?>(null) }
    // Starts true so the spinner shows on the very first frame, before the effect has run.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // The Unit key runs the load once per entry into composition; recompositions do not repeat it.
    LaunchedEffect(Unit) { loadStaffUsers(session, api, loading, rows, error) }
    // A null array (not loaded or failed) becomes an empty list, so the "empty" text shows after a
    // failure alongside the error.
    val users = rows.value?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }.orEmpty()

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
            Text(stringResource(R.string.staff_users_title), color = StaffColors.ink, fontWeight = FontWeight.Bold)
        }
        Text(stringResource(R.string.admin_nav_users_hint), color = StaffColors.mute, fontSize = 13.sp, modifier = Modifier.padding(start = 12.dp))
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = onAddUser,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = StaffColors.green),
        ) { Text(stringResource(R.string.staff_user_new)) }
        // The error line sits above whichever branch follows, so a failure can show together with
        // the empty message.
        error.value?.let { Text(it, color = StaffColors.red) }
        if (loading.value) {
            CircularProgressIndicator(color = StaffColors.green)
        } else if (users.isEmpty()) {
            Text(stringResource(R.string.staff_users_empty), color = StaffColors.mute)
        } else {
            // weight(1f) gives the list the height left below the header, which the vertical
            // scroll needs for a bounded viewport.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // Active members first, then the inactive ones under their own heading.
                listOf(true to R.string.staff_active, false to R.string.staff_inactive).forEach { (active, heading) ->
                    val group = users.filter { it.optBoolean("active") == active }
                    // A heading is drawn only for a non-empty group, so a list with no inactive
                    // users shows no "inactive" heading.
                    if (group.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        Text(stringResource(heading), color = StaffColors.ink, fontWeight = FontWeight.Bold)
                    }
                    // getString throws if a row has no "id"; it is read only when the row is
                    // tapped.
                    group.forEach { u -> StaffUserRow(u) { onOpenStaffUser(u.getString("id")) } }
                }
            }
        }
    }
}

@Composable
private fun StaffUserRow(u: JSONObject, onClick: () -> Unit) {
    // isNull is true both for a JSON null and for a missing key, and either case shows the "never
    // logged in" text.
    val lastLogin = if (u.isNull("lastLoginAt")) stringResource(R.string.never_logged_in) else u.optString("lastLoginAt")
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(StaffColors.card, RoundedCornerShape(14.dp))
            .clickable { onClick() }
            .padding(14.dp),
    ) {
        Text(u.optString("displayName"), color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
        // The role string is passed as a format argument to the role label resource, and the email
        // and last-login text fill the meta resource the same way.
        Text(stringResource(R.string.role_label, u.optString("role")), color = StaffColors.greenDark, fontSize = 13.sp)
        Text(stringResource(R.string.staff_user_meta, u.optString("email"), lastLogin), color = StaffColors.mute, fontSize = 13.sp)
    }
}

/** Loads every staff user (active and inactive); the rows are replaced only on success. */
private suspend fun loadStaffUsers(
    session: StaffSession,
    api: StaffApi,
    loading: MutableState<Boolean>,
    rows: MutableState<JSONArray?>,
    error: MutableState<String?>,
) {
    // The flags are reset before the call so a reload clears an old error and shows the spinner
    // again.
    loading.value = true
    error.value = null
    try {
        // Without a session token the thrown IllegalStateException lands in the catch below and
        // shows "no token" as the error.
        rows.value = api.staffUsers(session.token ?: throw IllegalStateException("no token"))
    } catch (e: Exception) {
        // An exception with a null message leaves error null, so nothing is shown for it.
        error.value = e.message
    } finally {
        // The finally block clears loading on success and on failure alike, which ends the spinner
        // in both cases.
        loading.value = false
    }
}
