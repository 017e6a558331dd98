/*
 * Runs the first login step: sends the trimmed email and the password, and on success marks the
 * code as sent and shows otpHint as info; any exception is mapped to a localized message instead.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi

private suspend fun startLogin(
  api: StaffApi,
  otpHint: String,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
  info: MutableState<String?>,
  email: MutableState<String>,
  password: MutableState<String>,
  otpSent: MutableState<Boolean>,
  errStaffInvalid: String,
  errStaffNotAllowed: String,
  errStaffLocked: String,
  errOtpInvalid: String,
  errEmailSend: String,
  errEmailUnavailable: String,
  errValidation: String,
  errGeneric: String,
) {
        // All three values are reset before the call, so an earlier error or hint is not shown
        // during the request.
        busy.value=true; error.value=null; info.value=null
        try {
          api.loginStart(email.value.trim(), password.value)
          otpSent.value = true
          info.value=otpHint
        } catch (e:Exception) {
          error.value=mapLoginError(errStaffInvalid,
            errStaffNotAllowed, errStaffLocked, errOtpInvalid, errEmailSend, errEmailUnavailable,
            errValidation, errGeneric, e.message)
        } finally { busy.value=false }
}
