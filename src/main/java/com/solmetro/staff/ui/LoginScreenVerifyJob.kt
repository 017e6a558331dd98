/*
 * Sends email, password and OTP to the backend and reads a token and staff object from the JSON
 * reply. It stores both in the session before calling onSignedIn. Any exception is turned into a
 * user-facing message by mapLoginError, and busy is reset in every case.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.data.StaffUser

/// Step 2: confirm the OTP, persist the returned token and staff user,
/// then enter the app.
internal suspend fun verifyLoginOtp(
  api: StaffApi,
  session: StaffSession,
  onSignedIn: (StaffUser) -> Unit,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
  email: MutableState<String>,
  password: MutableState<String>,
  otp: MutableState<String>,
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
  error.value = null
  try {
    val res = api.loginVerify(email.value, password.value, otp.value)
    // getString and getJSONObject throw when a key is missing, so a malformed reply lands in the
    // catch block.
    val token = res.getString("token")
    val s = res.getJSONObject("staff")
    val user = StaffUser(
      id = s.getString("id"),
      email = s.getString("email"),
      displayName = s.getString("displayName"),
      role = s.getString("role"),
    )
    // The session is written only after every field has parsed, so a failed parse leaves it
    // unchanged.
    session.token = token
    session.saveUser(user)
    // The callback runs last, after the token and user are persisted.
    onSignedIn(user)
  } catch (e: Exception) {
    error.value = mapLoginError(
      errStaffInvalid, errStaffNotAllowed, errStaffLocked, errOtpInvalid,
      errEmailSend, errEmailUnavailable, errValidation, errGeneric, e.message,
    )
  } finally {
    // Runs on both success and failure, so the form never stays locked.
    busy.value = false
  }
}
