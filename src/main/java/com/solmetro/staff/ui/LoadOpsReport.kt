/*
 * Loads the ops report object into report using the session token; loading is true for the call's
 * duration and any failure's message goes to error.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import org.json.JSONObject

internal suspend fun loadOpsReport(
  session: StaffSession,
  api: StaffApi,
  loading: MutableState<Boolean>,
  report: MutableState<JSONObject?>,
  error: MutableState<String?>,
) {
  loading.value = true
  try {
    // A missing token throws here, before any request.
    val token = session.token ?: throw IllegalStateException("no token")
    report.value = api.opsReport(token)
  } catch (e: Exception) {
    error.value = e.message
  } finally { loading.value = false }
}
