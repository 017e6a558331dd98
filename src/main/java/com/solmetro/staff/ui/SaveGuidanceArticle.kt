package com.solmetro.staff.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun saveGuidanceArticle(
    session: StaffSession, enWords: Int, urWords: Int, api: StaffApi, busy: MutableState<Boolean>, error: MutableState<String?>, info: MutableState<String?>,
    titleEn: MutableState<String>, titleUr: MutableState<String>, bodyEn: MutableState<String>, bodyUr: MutableState<String>, currentId: MutableState<String?>,
    category: MutableState<String>, status: MutableState<String>, pendingPics: MutableState<List<PendingPic>>, context: Context, images: MutableState<JSONArray>,
) {
    busy.value = true; error.value = null; info.value = null
    try {
        val token = session.token ?: throw IllegalStateException("no token")
        if (titleEn.value.isBlank() || titleUr.value.isBlank() || bodyEn.value.isBlank() || bodyUr.value.isBlank()) throw IllegalStateException("fill_all_fields")
        if (enWords > 1500 || urWords > 1500) throw IllegalStateException("Body max 1500 words per language")
        val id = currentId.value
        // 1) save text first (existing article id or fresh draft)
        val aid = if (id == null) {
            val created = api.createGuidanceArticle(token, titleEn.value.trim(), titleUr.value.trim(), bodyEn.value.trim(), bodyUr.value.trim(), category.value.trim().ifBlank { "general" }, false)
            // Storing the new id makes the next save update this draft instead of creating
            // another.
            val newId = created.getString("id"); currentId.value = newId; status.value = created.optString("status", "DRAFT"); newId
        } else {
            api.updateGuidanceArticle(token, id, titleEn.value.trim(), titleUr.value.trim(), bodyEn.value.trim(), bodyUr.value.trim(), category.value.trim().ifBlank { "general" })
            id
        }
        // 2) upload queued images, then swap temp markers for real ids
        var en = bodyEn.value; var ur = bodyUr.value
        val queued = pendingPics.value
        if (queued.isNotEmpty()) {
            for (pp in queued) {
                val b64 = withContext(Dispatchers.IO) { readPendingPicBase64(context, pp) }
                val res = api.uploadGuidanceImage(token, aid, b64, "image/jpeg", pp.align, pp.size)
                // A response without an image list keeps the current one.
                images.value = res.optJSONArray("images") ?: images.value
                // Prefers the returned image id, else strips the marker wrapper from the returned
                // marker string.
                val realId = res.optJSONObject("image")?.optString("id") ?: res.optString("marker").removePrefix("{{img:").removeSuffix("}}")
                // Rewrites every temp marker in both languages; a blank or unchanged id leaves the
                // text as it is.
                if (realId.isNotBlank() && realId != pp.tempId) { en = en.replace(markerTok(pp.tempId), markerTok(realId)); ur = ur.replace(markerTok(pp.tempId), markerTok(realId)) }
                // Kept after each upload and taken off the queue, so a later failure neither loses
                // this swap nor makes a later save upload the image again.
                bodyEn.value = en; bodyUr.value = ur; pendingPics.value = pendingPics.value - pp
            }
            // A second save is needed because the marker swap changed the bodies after the first
            // save stored them with temp ids.
            api.updateGuidanceArticle(token, aid, titleEn.value.trim(), titleUr.value.trim(), bodyEn.value.trim(), bodyUr.value.trim(), category.value.trim().ifBlank { "general" })
        }
        info.value = "Saved"
    } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
}
