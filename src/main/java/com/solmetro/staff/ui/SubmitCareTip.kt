/*
 * Sends a trimmed tip title and body for one patient, clears both fields only after the call
 * succeeds, then shows a sent message and calls reload.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun submitCareTip(
    session: StaffSession,
    api: StaffApi,
    patientId: String,
    busy: MutableState<Boolean>,
    tipTitle: MutableState<String>,
    tipBody: MutableState<String>,
    msg: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    data: MutableState<JSONObject?>,
) {
    busy.value = true
    try {
        val t = session.token ?: return
        api.sendCareTip(t, patientId, tipTitle.value.trim(), tipBody.value.trim())
        tipTitle.value = ""; tipBody.value = ""; msg.value = "Tip sent"
        // Any exception from reload is caught too, so err can be set after the tip was already
        // sent and msg already reads that it was sent.
        reload(scope, session, api, patientId, loading, err, data)
    } catch (e: Exception) { err.value = e.message } finally { busy.value = false }
}
