package com.solmetro.staff.ui

import android.content.Context
import android.net.Uri
import android.util.Base64

// Reads a picked image, fits it for the app and returns it as base64.
suspend fun readImageBase64(context: Context, uri: Uri): String {
    // A null stream from the resolver fails with cannot_read_image.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("cannot_read_image")
    return Base64.encodeToString(fitImageBytesForApp(bytes), Base64.NO_WRAP)
}
