/*
 * Holds the form for creating a staff user, plus three small composables that the detail screen
 * also uses. Every field is its own remembered string state. Picking a certificate image starts
 * uploadPickedCertificate, and the save button starts createStaffUser; both run on the screen's
 * scope and get the same states. Because of this, the busy flag, the error text and the
 * certificate URL are shared between the upload and the save. The CARE credential fields show only
 * while the role is CARE.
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmetro.staff.R
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import kotlinx.coroutines.launch

@Composable
fun StaffUserCreateScreen(
    api: StaffApi,
    session: StaffSession,
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
) {
    val email = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // The role starts as CARE, so the credential fields show as soon as the form opens.
    val role = remember { mutableStateOf("CARE") }
    val careDegree = remember { mutableStateOf("") }
    val careExperience = remember { mutableStateOf("") }
    val careCertUrl = remember { mutableStateOf("") }
    val careSpecialty = remember { mutableStateOf("") }
    val careLicense = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // GetContent returns null when the picker closes without a choice, and in that case nothing is
    // uploaded. A chosen image is passed, together with the email and context, to the upload,
    // which can then fill careCertUrl and info.
    val pickCert = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { uploadPickedCertificate(session, api, busy, error, email, context, uri, careCertUrl, info) }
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
            Text(stringResource(R.string.staff_user_new), color = StaffColors.ink, fontWeight = FontWeight.Bold)
        }
        StaffTextField(email, R.string.email)
        StaffTextField(displayName, R.string.staff_display_name)
        // This field is written out in full, not as StaffTextField, so it can mask the typed
        // password.
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text(stringResource(R.string.password)) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        StaffRoleChips(role)
        // When the role changes away from CARE, these fields are hidden, but their states keep
        // their values and are still passed to createStaffUser.
        if (role.value == "CARE") {
            // The certificate button is disabled while busy, so an upload and a save can't both be
            // started from here.
            CareProfileFields(careDegree, careExperience, careSpecialty, careLicense, careCertUrl, !busy.value) { pickCert.launch("image/*") }
        }
        error.value?.let { Text(it, color = StaffColors.red) }
        // The info line shows only when it has text, and it can stand next to an error at the same
        // time.
        if (info.value.isNotBlank()) Text(info.value, color = StaffColors.green)
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = {
                scope.launch {
                    // Every form state is passed as is; the fields are not checked or trimmed on
                    // this screen.
                    createStaffUser(
                        session, api, onCreated, busy, error, email, displayName, password, role,
                        careDegree, careExperience, careCertUrl, careSpecialty, careLicense,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = StaffColors.green),
        ) { Text(stringResource(R.string.staff_user_save)) }
    }
}

/**
 * A single-line, full-width text field bound to a string state. label is a string resource id.
 */
@Composable
internal fun StaffTextField(state: MutableState<String>, label: Int) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(stringResource(label)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The role choice shared by the create and detail screens. */
@Composable
internal fun StaffRoleChips(role: MutableState<String>) {
    Text(stringResource(R.string.staff_role), color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip writes its own literal into role. Other code compares against the same
        // literals, such as "CARE", so any new role must use the same spelling.
        listOf("ADMIN", "CARE", "SHOP").forEach { r ->
            FilterChip(selected = role.value == r, onClick = { role.value = r }, label = { Text(r) })
        }
    }
}

/** CARE credentials: degree, experience, optional specialty and licence, and the certificate picker. */
@Composable
internal fun CareProfileFields(
    careDegree: MutableState<String>,
    careExperience: MutableState<String>,
    careSpecialty: MutableState<String>,
    careLicense: MutableState<String>,
    careCertUrl: MutableState<String>,
    enabled: Boolean,
    onPickCert: () -> Unit,
) {
    // The composable brings its own top spacing and heading, so callers place it straight after
    // other fields.
    Spacer(Modifier.height(8.dp))
    Text(stringResource(R.string.care_credentials), color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
    StaffTextField(careDegree, R.string.care_degree)
    StaffTextField(careExperience, R.string.care_experience)
    StaffTextField(careSpecialty, R.string.care_specialty)
    StaffTextField(careLicense, R.string.care_license)
    Spacer(Modifier.height(8.dp))
    // enabled controls only the certificate button. The four text fields stay editable while busy.
    OutlinedButton(onClick = onPickCert, enabled = enabled, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        Text(stringResource(R.string.care_upload_cert))
    }
    // The file note and the URL show only once careCertUrl has text. This happens after an upload
    // or when a loaded record already has one.
    if (careCertUrl.value.isNotBlank()) {
        Text(stringResource(R.string.staff_cert_on_file), color = StaffColors.greenDark, fontSize = 13.sp)
        Text(careCertUrl.value, color = StaffColors.mute, fontSize = 12.sp)
    }
}
