package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi

/// Step 1: send the OTP. Awaits the backend ack and only then
/// flips the form to OTP-entry mode; every failure gets a
/// cause-specific message.
internal suspend fun requestLoginOtp(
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
  busy.value = true
  // Clear earlier messages so a stale error or hint never shows beside the new result.
  error.value = null
  info.value = null
  try {
    api.loginStart(email.value.trim(), password.value)
    // Reached only after loginStart returns; a throw keeps the form in credentials mode.
    otpSent.value = true
    info.value = otpHint
  } catch (e: Exception) {
    error.value = mapLoginError(
      errStaffInvalid, errStaffNotAllowed, errStaffLocked, errOtpInvalid,
      errEmailSend, errEmailUnavailable, errValidation, errGeneric, e.message,
    )
  } finally {
    // Re-enables the form whether the request succeeded or failed.
    busy.value = false
  }
}
