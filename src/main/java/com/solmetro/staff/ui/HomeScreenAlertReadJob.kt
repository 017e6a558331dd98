package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import org.json.JSONObject

/**
 * Marks one alert read, then refreshes the Ops dashboard.
 * Best-effort: a failed request is swallowed.
 */
internal suspend fun markAlertReadAndRefresh(
  session: StaffSession,
  api: StaffApi,
  id: String?,
  ops: MutableState<JSONObject?>,
) {
  try {
    val token = session.token ?: return
    // A null id throws here and is swallowed below, so nothing is marked and ops keeps its old
    // value.
    api.markNotificationRead(token, id!!)
    ops.value = api.opsDashboard(token)
  } catch (_: Exception) {
    // best-effort
  }
}
