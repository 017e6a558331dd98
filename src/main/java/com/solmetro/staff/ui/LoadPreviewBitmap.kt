/*
 * Decodes a preview bitmap on the IO dispatcher. It reads from the content URI when one is given,
 * otherwise from a non-blank URL. It returns null when neither is present or reading fails.
 */
package com.solmetro.staff.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPreviewBitmap(uri: Uri?, context: Context, url: String?): Bitmap? =
    withContext(Dispatchers.IO) {
        try {
            when {
                uri != null ->
                    context.contentResolver.openInputStream(uri)?.use { stream ->
                        BitmapFactory.decodeStream(stream)
                    }
                !url.isNullOrBlank() ->
                    URL(url).openStream().use { stream -> BitmapFactory.decodeStream(stream) }
                else -> null
            }
        } catch (_: Exception) {
            // Any exception while opening or reading becomes a null result instead of reaching the
            // caller.
            null
        }
    }
