/*
 * Produces one base64 string per picked URI, holding the full content in memory.
 */
package com.solmetro.staff.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

/** Reads a picked certificate as base64; decodable images are re-encoded as JPEG first. */
internal suspend fun readCertBase64(context: Context, uri: Uri): String {
  val stream = context.contentResolver.openInputStream(uri) ?: throw IllegalStateException("cannot_read")
  val bytes = stream.use { it.readBytes() }
  // Null means the bytes aren't a decodable image, so they are encoded unchanged.
  val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
  if (bmp != null) {
    val out = ByteArrayOutputStream()
    // Quality 85 applies to every decodable image, so PNG input also comes out as lossy JPEG.
    bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
  }
  return Base64.encodeToString(bytes, Base64.NO_WRAP)
}
