/*
 * Saves the edited titles, bodies and category of the current guidance article, then sets its
 * status to PUBLISHED. It drives the busy, err, status and info states that the UI reads. The two
 * calls run in order, so a failed save throws before publishing.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState

import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession

internal suspend fun saveAndPublishGuidance(
  session: StaffSession,
  enWords: Int,
  urWords: Int,
  api: StaffApi,
  busy: MutableState<Boolean>,
  err: MutableState<String?>,
  currentId: MutableState<String?>,
  titleEn: MutableState<String>,
  titleUr: MutableState<String>,
  bodyEn: MutableState<String>,
  bodyUr: MutableState<String>,
  category: MutableState<String>,
  status: MutableState<String>,
  info: MutableState<String?>
) {
  busy.value = true
  err.value = null
  try {
    val token = session.token ?: throw IllegalStateException("no token")
    // The caller supplies the word counts. If either language is above 1500, for example 1501
    // English words, the function stops before any network call.
    if (enWords > 1500 || urWords > 1500) {
      throw IllegalStateException("Body max 1500 words per language")
    }
    api.updateGuidanceArticle(
      token = token,
      id = currentId.value!!,
      titleEn = titleEn.value.trim(),
      titleUr = titleUr.value.trim(),
      bodyEn = bodyEn.value.trim(),
      bodyUr = bodyUr.value.trim(),
      category = category.value.trim().ifBlank { "general" }
    )
    val saved = api.setGuidanceStatus(token, currentId.value!!, "PUBLISHED")
    // Falls back to PUBLISHED when the response has no status field.
    status.value = saved.optString("status", "PUBLISHED")
    info.value = "Published"
  } catch (e: Exception) {
    err.value = e.message
  } finally {
    busy.value = false
  }
}
