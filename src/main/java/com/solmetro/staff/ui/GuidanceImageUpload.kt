/*
 * Uploads a picked picture to an already saved guidance article, then puts the returned image's
 * marker into both body texts and saves the article again. Progress and outcome go through the
 * passed Compose states. Busy stays raised for the whole run, and either error or info receives
 * the result. Images is replaced with the server's list when the response has one.
 */
package com.solmetro.staff.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun pickAndUploadGuidanceImage(
    session: StaffSession,
    api: StaffApi,
    savedId: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    context: Context,
    uri: Uri,
    defaultAlign: MutableState<String>,
    defaultSize: MutableState<String>,
    images: MutableState<JSONArray>,
    bodyEn: MutableState<String>,
    bodyUr: MutableState<String>,
    titleEn: MutableState<String>,
    titleUr: MutableState<String>,
    category: MutableState<String>,
) {
    // Earlier messages are cleared first so only this run's outcome shows, and the finally block
    // drops busy even when a step throws.
    busy.value = true
    error.value = null
    info.value = null
    try {
        // A missing token throws here, so its message lands in error and nothing is uploaded.
        val token = session.token ?: throw IllegalStateException("no token")
        // Reading the picture runs on the IO dispatcher, off the caller's thread.
        val b64 = withContext(Dispatchers.IO) {
            readImageBase64(context, uri)
        }
        val res = api.uploadGuidanceImage(
            token,
            savedId,
            b64,
            "image/jpeg",
            defaultAlign.value,
            defaultSize.value,
        )
        images.value = res.optJSONArray("images") ?: images.value
        // The id is taken from image.id, or else cut out of a marker string shaped like
        // {{img:ID}}.
        val imgId =
            res.optJSONObject("image")?.optString("id")
                ?: res.optString("marker").removePrefix("{{img:").removeSuffix("}}")
        // A blank id skips the body edit and the article save, but the info message is still set.
        if (imgId.isNotBlank()) {
            bodyEn.value = ensureMarkerInBody(bodyEn.value, imgId)
            bodyUr.value = ensureMarkerInBody(bodyUr.value, imgId)
            api.updateGuidanceArticle(
                token,
                savedId,
                titleEn.value.trim(),
                titleUr.value.trim(),
                bodyEn.value.trim(),
                bodyUr.value.trim(),
                category.value.trim().ifBlank { "general" },
            )
        }
        info.value = "Picture adjusted — preview mein ↑↓←→"
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
