/*
 * Uploads an image picked through a content Uri as a staff user's certificate, then refreshes that
 * user's detail state. Calling the instance as a suspend function reads and Base64-encodes the
 * file on the IO dispatcher, sends it with the session token, stores the returned URL and triggers
 * a reload. The Compose state holders are shared with the screen, so busy and error change while
 * the upload runs.
 */
package com.solmetro.staff.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class StaffUserDetailPickCert(
    private val session: StaffSession,
    private val api: StaffApi,
    private val userId: String,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val context: Context,
    private val uri: Uri,
    private val careCertUrl: MutableState<String>,
    private val info: MutableState<String>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val row: MutableState<JSONObject?>,
    private val role: MutableState<String>,
    private val careDegree: MutableState<String>,
    private val careExperience: MutableState<String>,
    private val careSpecialty: MutableState<String>,
    private val careLicense: MutableState<String>
) {
    suspend operator fun invoke() {
        // Any earlier error is cleared before the attempt, and busy is reset in finally whatever
        // the outcome.
        busy.value = true; error.value = null
        try {
            // A missing token throws here, so no file is read and the message lands in error.
            val token = session.token ?: throw IllegalStateException("no token")
            val b64 = withContext(Dispatchers.IO) { readCertBase64(context, uri) }
            // The content type is always sent as image/jpeg.
            val res = api.uploadStaffCertificate(token, userId, null, b64, "image/jpeg")
            // A response without certificateUrl makes getString throw, which skips the success
            // message and the reload.
            careCertUrl.value = res.getString("certificateUrl")
            info.value = "Certificate uploaded"
            // The reload runs only after a successful upload.
            reloadStaffUserDetail(scope, session, api, userId, loading, error, row, role, careDegree, careExperience, careCertUrl, careSpecialty, careLicense)
        } catch (e: Exception) { error.value = e.message }
        finally { busy.value = false }
    }
}
