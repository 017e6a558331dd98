/*
 * Cancels meeting mid with reason RESCHEDULE, syncs alarms and reloads, then opens the proposal
 * form with a cleared selection and no counterParentId.
 */
package com.solmetro.staff.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.notify.MeetingAlarms
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun rescheduleMeeting(context: Context, api: StaffApi, session: StaffSession, scope: CoroutineScope, patientId: String, patientName: String, tid: String?, mid: String, token: String?, selected: SnapshotStateList<String>, busy: MutableState<Boolean>, bundle: MutableState<JSONObject?>, error: MutableState<String?>, counterParentId: MutableState<String?>, showPropose: MutableState<Boolean>) {
    busy.value = true
    try {
        try {
            // If tid, mid or token is blank, cancellation is skipped silently but the form still
            // opens.
            if (!tid.isNullOrBlank() && mid.isNotBlank() && !token.isNullOrBlank()) {
                api.chatCancelMeeting(token, tid, mid, "RESCHEDULE")
                // Syncs alarms against an empty meetings list for patientName.
                MeetingAlarms.syncFromMeetings(context, JSONArray(), patientName)
                reload(scope, session, api, patientId, bundle, context, patientName, error)
            }
        } catch (e: Exception) {
            error.value = e.message
        }
        // Resetting counterParentId and selected makes the form start empty.
        counterParentId.value = null
        selected.clear()
        showPropose.value = true
    } finally {
        busy.value = false
    }
}
