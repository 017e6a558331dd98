/*
 * Builds a two-step staff sign-in form in Compose and turns server error keys into localized
 * messages. LoginScreen keeps all form state in remembered MutableState holders. It passes those
 * same holders to requestLoginOtp and verifyLoginOtp, so those suspend functions update the screen
 * by writing to them. The otpSent flag chooses the step: before it is set, the button asks for a
 * code; after it, the code field appears and the button verifies. The eight error strings are
 * resolved during composition and passed by position in mapLoginError's parameter order.
 * mapLoginError returns the generic message for null or for any key it does not list.
 */
package com.solmetro.staff.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmetro.staff.R
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.data.StaffUser
import kotlinx.coroutines.launch

/** Maps a server error key to its sign-in message; anything unknown gets the generic one. */
internal fun mapLoginError(
    errStaffInvalid: String,
    errStaffNotAllowed: String,
    errStaffLocked: String,
    errOtpInvalid: String,
    errEmailSend: String,
    errEmailUnavailable: String,
    errValidation: String,
    errGeneric: String,
    message: String?,
): String =
    when (message) {
        "staff_invalid" -> errStaffInvalid
        "staff_email_not_allowed" -> errStaffNotAllowed
        "staff_locked" -> errStaffLocked
        "otp_invalid" -> errOtpInvalid
        "email_send_failed" -> errEmailSend
        "email_delivery_unavailable" -> errEmailUnavailable
        "validation" -> errValidation
        else -> errGeneric
    }

/** Two steps: e-mail and password send a code, then the code signs in. */
@Composable
fun LoginScreen(
    api: StaffApi,
    session: StaffSession,
    onSignedIn: (StaffUser) -> Unit,
    onToggleTheme: () -> Unit,
    isDarkTheme: Boolean,
    onCheckUpdate: () -> Unit,
) {
    // Each holder is remembered, so typed values survive recomposition but are lost when the
    // screen leaves composition.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val otp = remember { mutableStateOf("") }
    // This flag picks the step note, shows or hides the code field, sets the button label and
    // decides which function a tap runs. Only requestLoginOtp receives it, so nothing else on this
    // screen can switch to the code step.
    val otpSent = remember { mutableStateOf(false) }
    val showPass = remember { mutableStateOf(false) }
    // While busy is true the single button is disabled (see the enabled flag below), so a second
    // tap cannot launch another request.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Only requestLoginOtp receives info, for its success hint; error goes to both steps.
    val info = remember { mutableStateOf<String?>(null) }
    // The scope is tied to this composition, so a running request is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // stringResource is composable and cannot be called inside the coroutine, so the hint and
    // error texts are resolved here and captured.
    val otpHint = stringResource(R.string.otp_sent)
    // The list order matches mapLoginError's parameters, and both calls below pass errs[0] to
    // errs[7] by index. Reordering or inserting a resource here shifts every message to the wrong
    // key.
    val errs = listOf(
        R.string.err_staff_invalid, R.string.err_staff_email_not_allowed, R.string.err_staff_locked,
        R.string.err_otp_invalid, R.string.err_email_send_failed, R.string.err_email_delivery_unavailable,
        R.string.err_validation, R.string.error_generic,
    ).map { stringResource(it) }

    // The background is drawn first inside the Box, so the scrolling column sits on top of it.
    Box(Modifier.fillMaxSize()) {
        StaffAuthWaveBackground(dark = isDarkTheme)
        // The system-bar insets are applied outside verticalScroll, so they stay fixed while the
        // 24 dp padding scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
        ) {
            Spacer(Modifier.height(48.dp))
            Text(stringResource(R.string.app_name), color = StaffColors.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.tagline), color = StaffColors.mute, fontSize = 14.sp)
            Spacer(Modifier.height(24.dp))
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(StaffColors.card, RoundedCornerShape(18.dp))
                    .padding(18.dp),
            ) {
                Text(stringResource(R.string.staff_login_title), color = StaffColors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // The hint under the title follows the step: step1_note before a code is sent,
                // step2_note after.
                Text(
                    stringResource(if (otpSent.value) R.string.step2_note else R.string.step1_note),
                    color = StaffColors.mute,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = email.value,
                    onValueChange = { email.value = it },
                    label = { Text(stringResource(R.string.email)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The password stays visible and editable in the code step, and its current value
                // is passed to verifyLoginOtp as well.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = { Text(stringResource(R.string.password)) },
                    singleLine = true,
                    visualTransformation = if (showPass.value) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        val toggleLabel = stringResource(if (showPass.value) R.string.hide_password else R.string.show_password)
                        IconButton(
                            onClick = { showPass.value = !showPass.value },
                            modifier = Modifier.semantics { contentDescription = toggleLabel },
                        ) { LoginPasswordToggleIcon(isDarkTheme, showPass) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The code field exists only in step two; NumberPassword gives a digit keyboard
                // and hides the entered digits.
                if (otpSent.value) {
                    OutlinedTextField(
                        value = otp.value,
                        onValueChange = { otp.value = it },
                        label = { Text(stringResource(R.string.otp_code)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Info and error can both show at once, because neither line clears the other on
                // this screen.
                info.value?.let { Text(it, color = StaffColors.green, fontSize = 13.sp) }
                error.value?.let { Text(it, color = StaffColors.red, fontSize = 13.sp) }
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = {
                        scope.launch {
                            // The branch is read when the coroutine runs, so a tap after
                            // requestLoginOtp sets otpSent goes to verification.
                            if (otpSent.value) {
                                verifyLoginOtp(
                                    api, session, onSignedIn, busy, error, email, password, otp,
                                    errs[0], errs[1], errs[2], errs[3], errs[4], errs[5], errs[6], errs[7],
                                )
                            } else {
                                requestLoginOtp(
                                    api, otpHint, busy, error, info, email, password, otpSent,
                                    errs[0], errs[1], errs[2], errs[3], errs[4], errs[5], errs[6], errs[7],
                                )
                            }
                        }
                    },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = StaffColors.green),
                ) { Text(stringResource(if (otpSent.value) R.string.verify_login else R.string.send_otp)) }
            }
            // The theme and update actions are plain callbacks handed in by the caller and do not
            // touch the form state.
            Row {
                TextButton(onClick = onToggleTheme) { Text(stringResource(R.string.theme_toggle), color = StaffColors.greenDark) }
                TextButton(onClick = onCheckUpdate) { Text(stringResource(R.string.check_update), color = StaffColors.greenDark) }
            }
        }
    }
}
