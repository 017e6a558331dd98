/*
 * Uploads a picked file as a staff certificate and puts the returned certificateUrl into the care
 * certificate field. The file is read on the IO dispatcher and sent with an image/jpeg type under
 * a key built from the email. Any failure sets error instead, and busy is cleared either way.
 */
package com.solmetro.staff.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadPickedCertificate(
  session: StaffSession,
  api: StaffApi,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
  email: MutableState<String>,
  context: Context,
  uri: Uri,
  careCertUrl: MutableState<String>,
  info: MutableState<String>,
) {
  busy.value = true
  error.value = null
  try {
    val tok = session.token ?: throw IllegalStateException("no token")
    // Storage key comes from the email, or a temporary one while no email is entered yet.
    val name = if (email.value.isBlank()) "temp_${System.currentTimeMillis()}" else email.value
    val key = name.replace("@", "_")
    val b64 = withContext(Dispatchers.IO) { readCertBase64(context, uri) }
    val res = api.uploadStaffCertificate(tok, null, key, b64, "image/jpeg")
    careCertUrl.value = res.getString("certificateUrl")
    info.value = "Certificate uploaded"
  } catch (e: Exception) {
    error.value = e.message
  } finally {
    busy.value = false
  }
}
