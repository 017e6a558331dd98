/*
 * Posts a schedule proposal for the chosen day and selected items, then resets the proposal form
 * and reloads the patient bundle; busy stays true throughout and exception messages go to error.
 */
package com.solmetro.staff.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun proposeSchedule(
    session: StaffSession,
    api: StaffApi,
    tid: String,
    selected: SnapshotStateList<String>,
    parentId: String?,
    busy: MutableState<Boolean>,
    day: MutableState<String>,
    counterParentId: MutableState<String?>,
    showPropose: MutableState<Boolean>,
    scope: CoroutineScope,
    patientId: String,
    bundle: MutableState<JSONObject?>,
    context: Context,
    patientName: String,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        // Without a token it returns early and skips the API call, but finally still clears busy.
        val tok = session.token ?: return
        // The last argument is true only when parentId is non-null.
        api.chatPropose(tok, tid, day.value, selected.toList(), parentId, parentId != null)
        selected.clear(); counterParentId.value = null; showPropose.value = false
        reload(scope, session, api, patientId, bundle, context, patientName, error)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
