/*
 * Deletes a staff user through the API and calls onDeleted only when the delete succeeds. A
 * missing token or a failed delete sets error instead, and busy is cleared either way.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState

import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession

internal suspend fun removeStaffUser(
  session: StaffSession,
  api: StaffApi,
  userId: String,
  onDeleted: () -> Unit,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
) {
  busy.value = true
  error.value = null
  try {
    val tok = session.token ?: throw IllegalStateException("no token")
    api.deleteStaffUser(tok, userId)
    onDeleted()
  } catch (e: Exception) {
    error.value = e.message
  } finally {
    busy.value = false
  }
}
