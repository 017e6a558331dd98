/*
 * Sends a plain text message to a chat thread, then clears the input and reloads the patient
 * bundle, keeping busy true throughout and putting any exception message into error.
 */
package com.solmetro.staff.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun sendChatText(
    session: StaffSession,
    api: StaffApi,
    tid: String,
    body: String,
    busy: MutableState<Boolean>,
    text: MutableState<String>,
    scope: CoroutineScope,
    patientId: String,
    bundle: MutableState<JSONObject?>,
    context: Context,
    patientName: String,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        val tok = session.token ?: return
        api.chatSendText(tok, tid, body)
        // Cleared only after the send succeeds, so a failed send keeps the typed text.
        text.value = ""
        reload(scope, session, api, patientId, bundle, context, patientName, error)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
