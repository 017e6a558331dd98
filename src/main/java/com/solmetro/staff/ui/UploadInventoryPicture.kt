/*
 * Uploads a chosen image as a product's picture, reporting progress through Compose state. It
 * marks the product busy, clears messages, encodes the image on the IO dispatcher, uploads it with
 * the session token, shows the returned SKU and reloads inventory; any exception's message goes to
 * error.
 */
package com.solmetro.staff.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun uploadInventoryPicture(
    pid: String,
    session: StaffSession,
    api: StaffApi,
    busyId: MutableState<String?>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    context: Context,
    uri: Uri,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    rows: MutableState<JSONArray>,
    topProductId: MutableState<String?>,
    pictureTargetId: MutableState<String?>,
) {
    busyId.value = pid
    error.value = null
    info.value = null
    try {
        // A missing token ends in the catch below, which shows "no token" as the error.
        val token = session.token ?: throw IllegalStateException("no token")
        val b64 = withContext(Dispatchers.IO) { encodeInventoryImage(context, uri) }
        val res = api.uploadProductImage(token, pid, b64, "image/jpeg")
        info.value = "Picture set · ${res.optString("sku")}"
        reloadInventory(scope, session, api, loading, error, rows, topProductId)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // Runs on success and failure, clearing the busy marker and the picture target.
        busyId.value = null
        pictureTargetId.value = null
    }
}
