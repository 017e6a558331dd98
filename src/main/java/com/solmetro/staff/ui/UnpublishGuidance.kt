/*
 * Moves the current guidance article back to DRAFT and reports the result through the shared busy,
 * err, status and info states.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState

import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession

internal suspend fun unpublishGuidance(
  session: StaffSession,
  api: StaffApi,
  busy: MutableState<Boolean>,
  err: MutableState<String?>,
  currentId: MutableState<String?>,
  status: MutableState<String>,
  info: MutableState<String?>
) {
  busy.value = true
  err.value = null
  try {
    val token = session.token ?: throw IllegalStateException("no token")
    val saved = api.setGuidanceStatus(token, currentId.value!!, "DRAFT")
    // Falls back to DRAFT when the response has no status field.
    status.value = saved.optString("status", "DRAFT")
    info.value = "Unpublished (draft)"
  } catch (e: Exception) {
    err.value = e.message
  } finally {
    // Clearing busy in finally unlocks the UI whether the call succeeds or throws.
    busy.value = false
  }
}
