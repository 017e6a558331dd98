/*
 * Calls the staff notifications endpoints with a bearer token: list fetches them as a JSON array,
 * and readAll marks them all read. Each call blocks on its own connection with 12-second timeouts.
 */
package com.solmetro.staff.notify

import com.solmetro.staff.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray

object SoftAlertHttp {
  fun list(token: String): JSONArray {
    val url = URL("${BuildConfig.API_BASE_URL.trimEnd('/')}/staff/notifications")
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.setRequestProperty("Authorization", "Bearer $token")
    conn.connectTimeout = 12_000
    conn.readTimeout = 12_000
    // A failing HTTP status makes inputStream throw an IOException, and a body that is not an
    // array throws JSONException.
    val text = conn.inputStream.use { it.bufferedReader().readText() }
    return JSONArray(text)
  }

  fun readAll(token: String) {
    val url = URL("${BuildConfig.API_BASE_URL.trimEnd('/')}/staff/notifications/read-all")
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.setRequestProperty("Authorization", "Bearer $token")
    conn.setRequestProperty("Content-Type", "application/json")
    conn.connectTimeout = 12_000
    conn.readTimeout = 12_000
    conn.outputStream.use { it.write("{}".toByteArray()) }
    // The body is discarded, but reading it makes a failing status throw.
    conn.inputStream.use { it.readBytes() }
  }
}
