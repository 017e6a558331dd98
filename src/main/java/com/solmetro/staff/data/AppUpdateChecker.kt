/*
 * Looks for an app build newer than the installed one by reading a JSON manifest from two
 * addresses: an endpoint under the API base URL, then a separately configured manifest URL. check
 * runs up to four rounds over both addresses with growing pauses, keeps the highest versionCode
 * seen, and returns it only if it beats BuildConfig.VERSION_CODE. fetchPayload makes each uncached
 * request and turns the reply into an AppUpdateInfo or null. lastError is shared state that both
 * methods write, and check sets its final value.
 */
package com.solmetro.staff.data

import com.solmetro.staff.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object AppUpdateChecker {
    /** Reason the last [check] failed, if known (diagnostics). */
    @Volatile
    var lastError: String? = null
        private set

    /**
     * HTTP caching is disabled, so each request goes to the server.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .cache(null)
        .retryOnConnectionFailure(true)
        .build()

    suspend fun check(): AppUpdateInfo? =
        withContext(Dispatchers.IO) {
            lastError = null
            val manifestCandidates = listOf(
                BuildConfig.API_BASE_URL.trimEnd('/') + "/app-version/staff",
                BuildConfig.UPDATE_MANIFEST_URL,
            )
            var best: AppUpdateInfo? = null
            var lastFailure: String? = null
            var anyRemoteParsed = false
            // Pauses after rounds 0, 1 and 2 are 700, 1400 and 2100 ms. No pause follows the last
            // round, so the waiting adds up to at most 4200 ms.
            for (attempt in 0 until 4) {
                for (manifestUrl in manifestCandidates) {
                    try {
                        val remote = fetchPayload(manifestUrl)
                        if (remote != null) {
                            anyRemoteParsed = true
                            // The comparison is strict, so on a tie the address listed first keeps
                            // its place.
                            if (best == null || remote.versionCode > best.versionCode) {
                                best = remote
                            }
                        }
                    } catch (e: Exception) {
                        // Network and IO exceptions thrown by execute end up here, while HTTP and
                        // format problems come back as null.
                        lastFailure = e.message ?: e.javaClass.simpleName
                        lastError = lastFailure
                    }
                }
                // Stops retrying once a build newer than the installed one is found.
                if (best != null && best.versionCode > BuildConfig.VERSION_CODE) break
                if (attempt < 3) {
                    delay(700L * (attempt + 1))
                }
            }
            // Copying to a val lets the branches below smart-cast it.
            val found = best
            when {
                found != null && found.versionCode > BuildConfig.VERSION_CODE -> {
                    lastError = null
                    found
                }
                // A valid manifest that is not newer means the app is up to date, so no error is
                // kept.
                found != null -> {
                    lastError = null
                    null
                }
                !anyRemoteParsed -> {
                    // If every failure was a null from fetchPayload, lastFailure is null and its
                    // specific code is replaced by "update_check_failed".
                    lastError = lastFailure ?: "update_check_failed"
                    null
                }
                else -> null
            }
        }

    private fun fetchPayload(manifestUrl: String): AppUpdateInfo? {
        val defaultApk = BuildConfig.UPDATE_APK_URL
        // A timestamp and the installed code go into the query to get past caches. "&" is used
        // when the address already has a "?".
        val url =
            manifestUrl + (if (manifestUrl.contains("?")) "&" else "?") +
                "t=${System.currentTimeMillis()}&vc=${BuildConfig.VERSION_CODE}"
        val req =
            Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Cache-Control", "no-cache, no-store, must-revalidate")
                .header("Pragma", "no-cache")
                .get()
                .build()
        // use closes the response, and execute throws on connection failure.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                lastError = "HTTP ${resp.code}"
                return null
            }
            val body =
                resp.body
                    ?.string()
                    .orEmpty()
                    .replace("\uFEFF", "")
                    .trim()
            if (body.isBlank()) {
                lastError = "empty_manifest"
                return null
            }
            val json =
                try {
                    JSONObject(body)
                } catch (_: Exception) {
                    lastError = "bad_json"
                    return null
                }
            val remoteCode = parseVersionCode(json)
            if (remoteCode <= 0) {
                lastError = "bad_versionCode"
                return null
            }
            // A missing or blank apkUrl falls back to the built-in one. For code 15,
            // "?v=15&t=<millis>" is added (or "&..." if it already has a query).
            val apkUrl =
                json.optString("apkUrl", defaultApk).ifBlank { defaultApk }
                    .let { base -> base + (if (base.contains("?")) "&" else "?") + "v=$remoteCode&t=${System.currentTimeMillis()}" }
            return AppUpdateInfo(
                versionCode = remoteCode,
                versionName = json.optString("versionName", remoteCode.toString()),
                apkUrl = apkUrl,
                notes = json.optString("notes", ""),
            )
        }
    }

    /**
     * A missing or null value gives 0, which fetchPayload rejects. If getInt throws, the value is
     * read as a string, trimmed and parsed, giving 0 when that fails.
     */
    private fun parseVersionCode(json: JSONObject): Int {
        if (!json.has("versionCode") || json.isNull("versionCode")) return 0
        return try {
            json.getInt("versionCode")
        } catch (_: Exception) {
            json.optString("versionCode", "0").trim().toIntOrNull() ?: 0
        }
    }
}
