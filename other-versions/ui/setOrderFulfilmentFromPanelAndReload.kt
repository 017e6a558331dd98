/*
 * Updates an order's fulfilment status from a panel and then reloads the order. busy is set for
 * the whole attempt and is cleared in finally, whatever the outcome.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun setOrderFulfilmentFromPanelAndReload(
    session: StaffSession,
    api: StaffApi,
    orderId: String,
    status: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    order: MutableState<JSONObject?>
) {
    busy.value = true; error.value = null; info.value = null
    try {
        // Without a session token this throws before the API is called, and the catch below puts
        // "no token" into error.
        api.setOrderFulfilment(session.token ?: throw IllegalStateException("no token"), orderId, status)
        info.value = "→ $status"
        // reload runs only after a successful update, and it receives the caller's scope, loading,
        // error and order states.
        reload(scope, session, api, orderId, loading, error, order)
    } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
}
