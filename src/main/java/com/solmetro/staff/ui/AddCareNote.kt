/*
 * Saves the trimmed note text for one patient, then empties the note field, shows a saved message
 * and calls reload with the shared screen state.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun addCareNote(
    session: StaffSession,
    api: StaffApi,
    patientId: String,
    busy: MutableState<Boolean>,
    note: MutableState<String>,
    msg: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    data: MutableState<JSONObject?>,
) {
    busy.value = true
    try {
        // With no token it returns without calling the API or setting a message, and finally still
        // sets busy back to false.
        val t = session.token ?: return
        api.addCareNote(t, patientId, note.value.trim())
        note.value = ""; msg.value = "Note saved"
        reload(scope, session, api, patientId, loading, err, data)
    } catch (e: Exception) { err.value = e.message } finally { busy.value = false }
}
