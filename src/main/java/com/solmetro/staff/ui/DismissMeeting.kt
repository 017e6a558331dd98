/*
 * Dismisses meeting mid in thread tid and reloads patient data, with busy set during the work and
 * any failure's message put in error.
 */
package com.solmetro.staff.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun dismissMeeting(context: Context, api: StaffApi, session: StaffSession, scope: CoroutineScope, patientId: String, patientName: String, tid: String, mid: String?, token: String, busy: MutableState<Boolean>, bundle: MutableState<JSONObject?>, error: MutableState<String?>) {
    busy.value = true
    try {
        // A null mid throws here and is caught below like an API failure, so reload is skipped.
        api.chatDismissMeeting(token, tid, mid!!)
        reload(scope, session, api, patientId, bundle, context, patientName, error)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
