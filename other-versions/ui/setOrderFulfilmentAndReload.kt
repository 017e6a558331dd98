/*
 * Sends a new fulfilment status for an order to the staff API, then reloads that order. The busy,
 * error and info states let the UI show progress and results.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun setOrderFulfilmentAndReload(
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
    // Any exception from the request or from reload ends up in error as its message, which can
    // itself be null.
    try {
        api.setOrderFulfilment(session.token ?: throw IllegalStateException("no token"), orderId, status)
        // On success info shows an arrow and the status, so status "ready" gives "→ ready".
        info.value = "→ $status"
        reload(scope, session, api, orderId, loading, error, order)
    } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
}
