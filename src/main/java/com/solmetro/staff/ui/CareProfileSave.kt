/*
 * Saves a staff user's care profile from form state, then reloads that user's details so the form
 * shows what the server holds. A blank specialty or license is sent as null. Busy is set for the
 * whole call, and any exception's message goes into error.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState

import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal suspend fun saveCareProfile(
  session: StaffSession,
  api: StaffApi,
  userId: String,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
  careDegree: MutableState<String>,
  careExperience: MutableState<String>,
  careCertUrl: MutableState<String>,
  careSpecialty: MutableState<String>,
  careLicense: MutableState<String>,
  info: MutableState<String>,
  scope: CoroutineScope,
  loading: MutableState<Boolean>,
  row: MutableState<JSONObject?>,
  role: MutableState<String>,
) {
  busy.value = true
  error.value = null
  try {
    val tok = session.token ?: throw IllegalStateException("no token")
    // Degree and experience need two or more characters, and the certificate URL must be
    // non-blank; for example, a one-letter degree throws before any API call.
    val ok =
      careDegree.value.length >= 2 &&
        careExperience.value.length >= 2 &&
        careCertUrl.value.isNotBlank()
    if (!ok) throw IllegalStateException("care_profile_required")
    api.updateCareProfile(
      tok,
      userId,
      careDegree.value,
      careExperience.value,
      careCertUrl.value,
      careSpecialty.value.ifBlank { null },
      careLicense.value.ifBlank { null },
    )
    info.value = "CARE profile saved"
    // This runs only after the update call returns without throwing.
    reloadStaffUserDetail(
      scope,
      session,
      api,
      userId,
      loading,
      error,
      row,
      role,
      careDegree,
      careExperience,
      careCertUrl,
      careSpecialty,
      careLicense,
    )
  } catch (e: Exception) {
    error.value = e.message
  } finally {
    busy.value = false
  }
}
