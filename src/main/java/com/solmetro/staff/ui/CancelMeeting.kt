/*
 * Wraps the cancel request in the screen's busy and error state: the busy flag stays raised for
 * the whole call, and any exception's message goes into the error state instead of propagating.
 */
package com.solmetro.staff.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.notify.MeetingAlarms

import kotlinx.coroutines.CoroutineScope

import org.json.JSONArray
import org.json.JSONObject

/** Cancels the meeting, resyncs the meeting alarms with an empty list and reloads the screen data. */
internal suspend fun cancelMeeting(api: StaffApi, token: String, tid: String, meetingId: String,
    ctx: Context, patientName: String,
    busy: MutableState<Boolean>, scope: CoroutineScope,
    session: StaffSession, patientId: String,
    bundle: MutableState<JSONObject?>, error: MutableState<String?>,
) {
    // The finally block lowers this again whether the steps succeed or throw.
    busy.value = true
    try {
        // If this call throws, the alarm resync and reload are skipped.
        api.chatCancelMeeting(token, tid, meetingId, "CANCEL")
        MeetingAlarms.syncFromMeetings(ctx, JSONArray(), patientName)
        reload(scope, session, api, patientId, bundle, ctx, patientName, error)
    } catch (e: Exception) { error.value = e.message }
    finally { busy.value = false }
}
