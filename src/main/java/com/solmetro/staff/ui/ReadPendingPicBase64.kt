/*
 * Reads a pending picture's bytes through the content resolver, passes them through
 * fitImageBytesForApp and returns them as single-line Base64.
 */
package com.solmetro.staff.ui

import android.content.Context
import android.util.Base64

internal suspend fun readPendingPicBase64(context: Context, pic: PendingPic): String {
  // A null stream throws cannot_read_image.
  val bytes = context.contentResolver.openInputStream(pic.uri)?.use { it.readBytes() }
    ?: throw IllegalStateException("cannot_read_image")
  return Base64.encodeToString(fitImageBytesForApp(bytes), Base64.NO_WRAP)
}
