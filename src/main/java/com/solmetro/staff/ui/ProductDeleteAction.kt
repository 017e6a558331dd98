package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession

/**
 * Deletes the product being edited. The server may answer with a soft delete,
 * in which case the product is only deactivated and the editor stays open.
 */
suspend fun runDeleteProduct(
    session: StaffSession,
    api: StaffApi,
    onSaved: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    currentId: MutableState<String?>,
    productActive: MutableState<Boolean?>,
    info: MutableState<String?>,
) {
    busy.value = true
    error.value = null
    try {
        val token = session.token ?: throw IllegalStateException("no token")
        // A null currentId throws here and ends up as the error message like any other failure.
        val res = api.deleteProduct(token, currentId.value!!)
        // A soft delete only deactivates the product, so onSaved is skipped and the editor stays
        // open.
        if (res.optBoolean("soft", false)) {
            productActive.value = false
            info.value = res.optString("message").ifBlank { "Removed from shop" }
        } else {
            info.value = "Product deleted"
            onSaved()
        }
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
