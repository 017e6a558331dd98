/*
 * Validates a staff-creation form held in Compose state, submits it with the session token and
 * hands the new user's id to onCreated; failures land in error.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession

internal suspend fun createStaffUser(
  session: StaffSession,
  api: StaffApi,
  onCreated: (String) -> Unit,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
  email: MutableState<String>,
  displayName: MutableState<String>,
  password: MutableState<String>,
  role: MutableState<String>,
  careDegree: MutableState<String>,
  careExperience: MutableState<String>,
  careCertUrl: MutableState<String>,
  careSpecialty: MutableState<String>,
  careLicense: MutableState<String>,
) {
  busy.value = true
  // Clears any earlier message so a stale error doesn't survive a retry.
  error.value = null
  try {
    val token = session.token ?: throw IllegalStateException("no token")
    // The password needs at least 8 characters, so a 7-character one fails with fill_required.
    if (email.value.isBlank() || displayName.value.isBlank() || password.value.length < 8) {
      throw IllegalStateException("fill_required")
    }
    // Only the CARE role needs a profile: degree and experience of at least 2 characters and a
    // certificate URL.
    if (role.value == "CARE" &&
      (careDegree.value.length < 2 || careExperience.value.length < 2 || careCertUrl.value.isBlank())
    ) {
      throw IllegalStateException("care_profile_required")
    }
    // Blank optional fields go out as null instead of empty strings.
    val r = api.createStaffUser(
      token = token,
      email = email.value,
      displayName = displayName.value,
      password = password.value,
      role = role.value,
      careDegree = careDegree.value.ifBlank { null },
      careExperience = careExperience.value.ifBlank { null },
      careCertificateUrl = careCertUrl.value.ifBlank { null },
      careSpecialty = careSpecialty.value.ifBlank { null },
      careLicenseNo = careLicense.value.ifBlank { null },
    )
    onCreated(r.getString("id"))
  } catch (e: Exception) {
    error.value = e.message
  } finally { busy.value = false }
}
