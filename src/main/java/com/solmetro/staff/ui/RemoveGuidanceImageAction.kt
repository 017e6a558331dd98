/*
 * Deletes one image from the current article, strips its marker from both body texts, then saves
 * the whole article again so the bodies match the image list. busy covers both requests.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import org.json.JSONArray

internal class RemoveGuidanceImageAction(
    private val session: StaffSession,
    private val api: StaffApi,
    private val imgId: String?,
    private val busy: MutableState<Boolean>,
    private val currentId: MutableState<String?>,
    private val images: MutableState<JSONArray>,
    private val bodyEn: MutableState<String>,
    private val bodyUr: MutableState<String>,
    private val titleEn: MutableState<String>,
    private val titleUr: MutableState<String>,
    private val category: MutableState<String>,
    private val info: MutableState<String?>,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke() {
        busy.value = true
        try {
            val t = session.token ?: throw IllegalStateException("no token")
            // A missing token reports an error, but no selected article returns quietly; finally
            // still clears busy.
            val aid = currentId.value ?: return
            val res = api.deleteGuidanceImage(t, aid, imgId!!)
            // A response without images empties the list rather than keeping the old one.
            images.value = res.optJSONArray("images") ?: JSONArray()
            bodyEn.value = removeMarkerFromBody(bodyEn.value, imgId)
            bodyUr.value = removeMarkerFromBody(bodyUr.value, imgId)
            // The bodies sent here are the ones already stripped of the marker, and a blank
            // category is saved as general.
            api.updateGuidanceArticle(
                t, aid,
                titleEn.value.trim(), titleUr.value.trim(),
                bodyEn.value.trim(), bodyUr.value.trim(),
                category.value.trim().ifBlank { "general" },
            )
            info.value = "Picture removed"
        } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
    }
}
