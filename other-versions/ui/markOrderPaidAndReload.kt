/*
 * Marks an order paid through the staff API and then reloads it, reporting progress and outcome
 * through Compose state holders owned by the caller.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun markOrderPaidAndReload(
    session: StaffSession,
    api: StaffApi,
    orderId: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    order: MutableState<JSONObject?>
) {
    // Old messages are cleared so only this attempt's outcome shows, and busy stays true until the
    // finally block resets it, on success or failure.
    busy.value = true; error.value = null; info.value = null
    try {
        // A null session token throws here, so no request is sent and error shows "no token".
        api.markOrderPaid(session.token ?: throw IllegalStateException("no token"), orderId)
        info.value = "Marked paid"
        reload(scope, session, api, orderId, loading, error, order)
    } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
}
