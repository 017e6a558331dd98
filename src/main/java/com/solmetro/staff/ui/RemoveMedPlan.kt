/*
 * Deletes one medication plan for a patient by its id field, then shows a removed message and
 * calls reload with the shared screen state.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun removeMedPlan(
    session: StaffSession,
    api: StaffApi,
    patientId: String,
    plan: JSONObject,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    data: MutableState<JSONObject?>,
) {
    busy.value = true
    try {
        val t = session.token ?: return
        // getString throws if the plan has no id, so the catch stores that message in err and the
        // API is never called.
        api.removeMedPlan(t, patientId, plan.getString("id"))
        msg.value = "Removed"
        reload(scope, session, api, patientId, loading, err, data)
    } catch (e: Exception) { err.value = e.message } finally { busy.value = false }
}
