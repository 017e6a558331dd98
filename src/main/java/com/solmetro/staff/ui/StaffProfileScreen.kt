/*
 * Shows the signed-in staff member's card and lets them pick a language, switch between light and
 * night theme, check for an update, or sign out. The language choice is saved in the session under
 * the staff member's email and also passed to the caller. The theme is not stored here: the caller
 * owns isDarkTheme and flips it through onToggleTheme. Update checking and sign-out go through the
 * callbacks, and signOut also receives the session.
 */
package com.solmetro.staff.ui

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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmetro.staff.BuildConfig
import com.solmetro.staff.R
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.data.StaffUser

@Composable
fun StaffProfileScreen(
    session: StaffSession,
    staff: StaffUser,
    isDarkTheme: Boolean,
    onLanguageChanged: (String) -> Unit,
    onToggleTheme: () -> Unit,
    onCheckUpdate: () -> Unit,
    onBack: () -> Unit,
    onSignOut: () -> Unit,
) {
    // The starting language is read from the session once for this email. After that, only the
    // chip clicks below change this state.
    val language = remember { mutableStateOf(session.languageForEmail(staff.email)) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(StaffColors.surface)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("←", style = MaterialTheme.typography.headlineSmall) }
            Text(stringResource(R.string.profile_title), color = StaffColors.ink, fontWeight = FontWeight.Bold)
        }
        Column(
            Modifier
                .fillMaxWidth()
                .background(StaffColors.card, RoundedCornerShape(14.dp))
                .padding(14.dp),
        ) {
            Text(staff.displayName, color = StaffColors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(staff.email, color = StaffColors.mute)
            // role_label formats the role string exactly as the StaffUser gives it.
            Text(stringResource(R.string.role_label, staff.role), color = StaffColors.mute)
        }

        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.language), color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pair links a language code to its display name. A click updates the highlighted
            // chip, saves the code for this email in the session, and then tells the caller, in
            // that order.
            listOf("en" to R.string.english, "ur" to R.string.urdu).forEach { (code, name) ->
                FilterChip(
                    selected = language.value == code,
                    onClick = {
                        language.value = code
                        session.setLanguageForEmail(staff.email, code)
                        onLanguageChanged(code)
                    },
                    label = { Text(stringResource(name)) },
                )
            }
        }
        Text(stringResource(R.string.language_bound_hint), color = StaffColors.mute, fontSize = 12.sp)

        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.theme_toggle), color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip calls onToggleTheme only when it is not already selected. Tapping the
            // current theme does nothing, so the toggle can't flip the mode back by mistake.
            FilterChip(selected = !isDarkTheme, onClick = { if (isDarkTheme) onToggleTheme() }, label = { Text(stringResource(R.string.theme_light)) })
            FilterChip(selected = isDarkTheme, onClick = { if (!isDarkTheme) onToggleTheme() }, label = { Text(stringResource(R.string.theme_night)) })
        }

        Spacer(Modifier.height(16.dp))
        OutlinedButton(onClick = onCheckUpdate, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
            Text(stringResource(R.string.check_update))
        }
        // build_label shows the app's version name and version code from BuildConfig.
        Text(
            stringResource(R.string.build_label, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE),
            color = StaffColors.mute,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(16.dp))
        // The sign-out button calls signOut with the session and the caller's onSignOut, not
        // onSignOut on its own.
        Button(
            onClick = { signOut(session, onSignOut) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = StaffColors.red),
        ) { Text(stringResource(R.string.sign_out)) }
    }
}
