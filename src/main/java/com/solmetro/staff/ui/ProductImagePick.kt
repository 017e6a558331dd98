/*
 * Uploads one picked picture for a product: it marks the editor busy, clears old messages, sends
 * the picture through uploadFitted, then stores the returned URL and drops the pending pick.
 */
package com.solmetro.staff.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession

/** Uploads the picked picture, fitted for the shop, and stores the resulting image URL. */
suspend fun runPickImage(
    session: StaffSession,
    id: String,
    uri: Uri,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    api: StaffApi,
    context: Context,
    imageUrl: MutableState<String?>,
    pendingImageUri: MutableState<Uri?>,
    pendingImageLabel: MutableState<String>,
) {
    // The finally block resets busy whether the upload succeeds or throws.
    busy.value = true
    error.value = null
    info.value = null
    try {
        val token = session.token ?: throw IllegalStateException("no token")
        imageUrl.value = uploadFitted(api, context, token, id, uri)
        // Pending fields are cleared only after the upload returns, so a failed upload leaves them
        // set.
        pendingImageUri.value = null
        pendingImageLabel.value = ""
        info.value = "Picture adjusted for shop \u2014 uploaded"
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
