/*
 * Sends a new alignment for one image of the current article and replaces the images list with the
 * copy the server returns. A missing token or article id ends the call silently.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import org.json.JSONArray

internal class PatchGuidanceImageAction(
    private val session: StaffSession,
    private val api: StaffApi,
    private val imgId: String?,
    private val align: String,
    private val currentId: MutableState<String?>,
    private val images: MutableState<JSONArray>,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke() {
        try {
            val t = session.token ?: return
            val aid = currentId.value ?: return
            val res = api.patchGuidanceImage(t, aid, imgId!!, align)
            // If the response has no images array, the old list is kept.
            images.value = res.optJSONArray("images") ?: images.value
        } catch (e: Exception) { error.value = e.message }
    }
}
