/*
 * Re-encodes any decodable image as a JPEG small enough to send. It caps the longer side at 1280
 * px and flattens the picture onto white. It then lowers the quality step by step until the bytes
 * fit, and shrinks the picture once more as a last resort.
 */
package com.solmetro.staff.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import java.io.ByteArrayOutputStream

fun fitImageBytesForApp(bytes: ByteArray): ByteArray {
    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("bad_image")
    val max = 1280
    val scale =
        if (maxOf(bmp.width, bmp.height) > max) {
            // Example: a 4000x3000 image gives a scale of 0.32, so the result is 1280x960.
            max.toFloat() / maxOf(bmp.width, bmp.height)
        } else {
            1f
        }
    val w = (bmp.width * scale).toInt().coerceAtLeast(1)
    val h = (bmp.height * scale).toInt().coerceAtLeast(1)
    val scaled =
        if (scale < 1f) {
            Bitmap.createScaledBitmap(bmp, w, h, true)
        } else {
            bmp
        }
    val out = Bitmap.createBitmap(scaled.width, scaled.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    // The white fill shows through transparent pixels, since JPEG has no alpha channel.
    canvas.drawColor(Color.WHITE)
    canvas.drawBitmap(scaled, 0f, 0f, null)

    var quality = 88
    var outBytes: ByteArray
    // Tries quality 88, 80, 72, 64 and 56 while the result is over 1,200,000 bytes.
    do {
        ByteArrayOutputStream().use { stream ->
            out.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            outBytes = stream.toByteArray()
        }
        quality -= 8
    } while (outBytes.size > 1_200_000 && quality >= 55)

    // If it is still too large, the image gets one 75% downscale at quality 82, with no further
    // size check.
    if (outBytes.size > 1_200_000) {
        val w2 = (out.width * 0.75f).toInt().coerceAtLeast(1)
        val h2 = (out.height * 0.75f).toInt().coerceAtLeast(1)
        val smaller = Bitmap.createScaledBitmap(out, w2, h2, true)
        ByteArrayOutputStream().use { stream ->
            smaller.compress(Bitmap.CompressFormat.JPEG, 82, stream)
            outBytes = stream.toByteArray()
        }
    }
    return outBytes
}
