package com.solmetro.staff.ui

// Reads a picked image, fits it for the app and returns it as base64.
suspend fun readImageBase64(context: android.content.Context, uri: android.net.Uri): String {
    // A null stream from the resolver fails with cannot_read_image.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("cannot_read_image")
    return android.util.Base64.encodeToString(fitImageBytesForApp(bytes), android.util.Base64.NO_WRAP)
}
