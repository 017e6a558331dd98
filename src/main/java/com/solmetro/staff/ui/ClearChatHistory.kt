package com.solmetro.staff.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.notify.SoftAlertPoll

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/** Clears the chat history of the thread, clears the alert tray and reloads the screen data.
 *  Does nothing but toggle the busy flag when the session has no token. */
internal suspend fun clearChatHistory(
    session: StaffSession, api: StaffApi, tid: String,
    ctx: Context, busy: MutableState<Boolean>,
    scope: CoroutineScope, patientId: String,
    bundle: MutableState<JSONObject?>, patientName: String,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        // A missing token returns from inside the try, so the finally block still resets busy.
        val t = session.token ?: return
        api.chatClearChatHistory(t, tid)
        // Runs only after the server clear succeeds; if that call throws, the tray and screen stay
        // as they were and only the error message is set.
        SoftAlertPoll.clearTrayAndMarkRead(ctx)
        reload(scope, session, api, patientId, bundle, ctx, patientName, error)
    } catch (e: Exception) { error.value = e.message }
    finally { busy.value = false }
}
