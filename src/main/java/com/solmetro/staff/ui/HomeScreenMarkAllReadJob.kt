package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import org.json.JSONObject

/**
 * Marks all alerts read at once, then refreshes the Ops dashboard.
 * Best-effort, same contract as [markAlertReadAndRefresh].
 */
internal suspend fun markAllAlertsReadAndRefresh(
  session: StaffSession,
  api: StaffApi,
  ops: MutableState<JSONObject?>,
) {
  try {
    // Without a token nothing is sent.
    val token = session.token ?: return
    api.markAllNotificationsRead(token)
    // Set only after both calls succeed, so any failure leaves ops unchanged.
    ops.value = api.opsDashboard(token)
  } catch (_: Exception) {
    // best-effort
  }
}
