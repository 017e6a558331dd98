/*
 * Reads a content Uri's image bytes, fits them with fitImageBytesForApp, and returns single-line
 * Base64.
 */
package com.solmetro.staff.ui

import android.content.Context
import android.net.Uri
import android.util.Base64

fun encodeInventoryImage(context: Context, uri: Uri): String {
    // A null stream fails with cannot_read_image.
    val input = context.contentResolver.openInputStream(uri) ?: error("cannot_read_image")
    val bytes = input.use { it.readBytes() }
    val fitted = fitImageBytesForApp(bytes)
    return Base64.encodeToString(fitted, Base64.NO_WRAP)
}
