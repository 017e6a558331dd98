/*
 * Completes the second login step: sends the stored email, password and one-time code, builds a
 * StaffUser from the reply, saves the token and user, then reports success; a failure becomes a
 * localized message in error.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.data.StaffUser

private suspend fun verifyLogin(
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
        // Error is cleared first so an old message is not shown while the request runs; busy is
        // reset in finally on every path.
        busy.value=true; error.value=null
        try {
          val res = api.loginVerify(email.value, password.value, otp.value)
          val token = res.getString("token")
          val staff = res.getJSONObject("staff")
          val u=StaffUser(staff.getString("id"),
            staff.getString("email"),
            staff.getString("displayName"),
            staff.getString("role"))
          // Token and user are saved before onSignedIn, so the callback already sees a filled
          // session; an exception while reading the reply skips saving.
          session.setToken(token); session.saveUser(u); onSignedIn(u)
        } catch (e:Exception) {
          error.value=mapLoginError(errStaffInvalid,
            errStaffNotAllowed, errStaffLocked, errOtpInvalid, errEmailSend, errEmailUnavailable,
            errValidation, errGeneric, e.message)
        } finally { busy.value=false }
}
