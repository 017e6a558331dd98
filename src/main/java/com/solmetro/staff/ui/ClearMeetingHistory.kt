package com.solmetro.staff.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.notify.SoftAlertPoll

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/** Clears the meeting history of the thread, clears the alert tray and reloads the screen data.
 *  Does nothing but toggle the busy flag when the session has no token. */
internal suspend fun clearMeetingHistory(
    session: StaffSession, api: StaffApi, tid: String,
    ctx: Context, busy: MutableState<Boolean>,
    scope: CoroutineScope, patientId: String,
    bundle: MutableState<JSONObject?>, patientName: String,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        // With no token this returns early, but finally still runs, so busy never stays stuck on
        // true.
        val t = session.token ?: return
        api.chatClearMeetingHistory(t, tid)
        // Skipped when the server call throws, so the alert tray is cleared only once the meeting
        // history is gone.
        SoftAlertPoll.clearTrayAndMarkRead(ctx)
        reload(scope, session, api, patientId, bundle, ctx, patientName, error)
    } catch (e: Exception) { error.value = e.message }
    finally { busy.value = false }
}
