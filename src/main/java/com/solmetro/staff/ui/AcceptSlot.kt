/*
 * Accepts the chosen slot of proposal p in thread tid, then reloads patient data; busy covers the
 * call and any exception's message goes into error.
 */
package com.solmetro.staff.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun acceptSlot(session: StaffSession, api: StaffApi, tid: String, p: JSONObject, slot: String?, busy: MutableState<Boolean>, scope: CoroutineScope, patientId: String, bundle: MutableState<JSONObject?>, context: Context, patientName: String, error: MutableState<String?>) {
    busy.value = true
    try {
        val token = session.token ?: return
        // A null slot throws pick_slot into error before any request is sent.
        api.chatAccept(token, tid, p.getString("id"), slot ?: throw IllegalStateException("pick_slot"))
        reload(scope, session, api, patientId, bundle, context, patientName, error)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
