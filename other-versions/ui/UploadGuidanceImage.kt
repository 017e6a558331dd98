/*
 * Sends an image change for the current guidance article and replaces the image list with the list
 * the server returns. Any exception, including a null imageId, lands in the err state.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState

import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession

import org.json.JSONArray

private suspend fun uploadGuidanceImage(
  session: StaffSession,
  api: StaffApi,
  imageId: String?,
  altUr: String,
  currentId: MutableState<String?>,
  images: MutableState<JSONArray>,
  err: MutableState<String?>
) {
  try {
    // Returns without setting err when there is no token or no current article.
    val token = session.token ?: return
    val id = currentId.value ?: return
    val out = api.patchGuidanceImage(
      bearer = token,
      id = id,
      imageId = imageId!!,
      altUr = altUr
    )
    // Keep the current list when the response carries no images
    out.optJSONArray("images")?.let { images.value = it } ?: run { images.value = images.value }
  } catch (e: Exception) {
    err.value = e.message
  }
}
