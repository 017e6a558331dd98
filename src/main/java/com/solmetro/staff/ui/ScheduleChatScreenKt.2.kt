package com.solmetro.staff.ui

import android.content.Context
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Base64
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// The audio stop-and-send routine and the click handlers that start coroutines for chat,
// meeting and proposal actions. Members used here that are declared elsewhere:
// private fun setError(error: MutableState<String?>, s: String?)
// private fun getText(text: MutableState<String>): String
// private fun setBusy(busy: MutableState<Boolean>, z: Boolean)
// private fun getShowPropose(showPropose: MutableState<Boolean>): Boolean
// private fun setShowPropose(showPropose: MutableState<Boolean>, z: Boolean)
// private fun setRecording(recording: MutableState<Boolean>, z: Boolean)
// private fun getRecorder(recorder: MutableState<MediaRecorder?>): MediaRecorder?
// private fun getRecordStartedAt(recordStartedAt: MutableLongState): Long
// private fun setCounterParentId(counterParentId: MutableState<String?>, s: String?)
// private fun cancelAudioCapture(recorder: MutableState<MediaRecorder?>, recording: MutableState<Boolean>, audioFile: MutableState<File?>, recordStartedAt: MutableLongState)
// private fun threadId(bundle: MutableState<JSONObject?>): String?
// by name only: getDay, setDay, setRecorder, getAudioFile, setAudioFile, setRecordStartedAt, getCounterParentId, reload
private fun stopAndSendAudio(
    scope: CoroutineScope,
    bundle: MutableState<JSONObject?>,
    recorder: MutableState<MediaRecorder?>,
    recording: MutableState<Boolean>,
    audioFile: MutableState<File?>,
    recordStartedAt: MutableLongState,
    session: StaffSession,
    api: StaffApi,
    busy: MutableState<Boolean>,
    patientId: String,
    context: Context,
    patientName: String,
    error: MutableState<String?>
) {
    // Without a thread the recording has nowhere to go, so it is discarded rather than sent.
    val t = threadId(bundle) ?: run {
        cancelAudioCapture(recorder, recording, audioFile, recordStartedAt)
        return
    }
    // A start time of 0 means no start was recorded, so the hold counts as 0 ms and the clip is
    // discarded.
    val held = if (getRecordStartedAt(recordStartedAt) > 0L) {
        SystemClock.elapsedRealtime() - getRecordStartedAt(recordStartedAt)
    } else {
        0L
    }
    // Holds under 600 ms count as accidental taps. A start at 10000 and a stop at 10450 gives 450
    // ms, which is dropped.
    if (held < 600L) {
        cancelAudioCapture(recorder, recording, audioFile, recordStartedAt)
        return
    }
    scope.launch {
        setBusy(busy, true)
        try {
            // Without a token nothing is stopped or sent, and the finally block still clears busy.
            val tok = session.token ?: return@launch
            // stop() on MediaRecorder can throw, for example when too little was captured. It is
            // ignored so that release and the state reset below still run.
            try {
                getRecorder(recorder)?.stop()
            } catch (e: Exception) {
                // Failures while stopping the recorder are ignored
            }
            getRecorder(recorder)?.release()
            setRecorder(recorder, null)
            setRecording(recording, false)
            // The file and the start time are taken and cleared before the upload, so a new
            // capture started meanwhile cannot reuse them.
            val f = getAudioFile(audioFile)
            setAudioFile(audioFile, null)
            setRecordStartedAt(recordStartedAt, 0L)
            // Files of 32 bytes or less are treated as empty recordings. They are deleted and
            // nothing is sent.
            if (f == null || !f.exists() || f.length() < 32L) {
                f?.delete()
                return@launch
            }
            // NO_WRAP keeps the Base64 text on one line. The file is deleted before the upload, so
            // a failed send cannot be retried from it.
            val b64 = Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)
            f.delete()
            api.chatSendAudio(tok, t, b64, "audio/mp4")
            reload(scope, session, api, patientId, bundle, context, patientName, error)
        } catch (e: Exception) {
            // Any failure is shown to the user and clears the recording flag. Busy is cleared in
            // finally.
            setError(error, e.message)
            setRecording(recording, false)
        } finally {
            setBusy(busy, false)
        }
    }
}
private fun cancelMeetingOnClick(
    activeMeeting: org.json.JSONObject?,
    session: StaffSession,
    scope: CoroutineScope,
    bundle: MutableState<JSONObject?>,
    error: MutableState<String?>,
    api: StaffApi,
    context: Context,
    patientName: String,
    busy: MutableState<Boolean>,
    patientId: String
) {
    val t = threadId(bundle) ?: return
    // A missing meeting or id becomes "", which is reported below instead of being sent.
    val mid = activeMeeting?.optString("id").orEmpty()
    val tok = session.token ?: return
    if (mid.isBlank()) {
        setError(error, "No scheduled meeting to cancel")
        return
    }
    scope.launch { cancelMeetingRequest(api, tok, t, mid, context, patientName, busy, scope, session, patientId, bundle, error) }
}
private fun rescheduleMeetingOnClick(
    activeMeeting: org.json.JSONObject?,
    session: StaffSession,
    scope: CoroutineScope,
    bundle: MutableState<JSONObject?>,
    api: StaffApi,
    context: Context,
    patientName: String,
    selected: SnapshotStateList<String>,
    busy: MutableState<Boolean>,
    patientId: String,
    error: MutableState<String?>,
    counterParentId: MutableState<String?>,
    showPropose: MutableState<Boolean>
) {
    // These values are not checked here, and t and tok may be null.
    val t = threadId(bundle)
    val mid = activeMeeting?.optString("id").orEmpty()
    val tok = session.token
    scope.launch { rescheduleMeetingRequest(t, mid, tok, api, context, patientName, selected, busy, scope, session, patientId, bundle, error, counterParentId, showPropose) }
}
private fun proposeNewTimesClick(
    selected: SnapshotStateList<String>,
    counterParentId: MutableState<String?>,
    showPropose: MutableState<Boolean>
) {
    // Starts a fresh proposal that is not a counter to an existing one, with an empty selection.
    setCounterParentId(counterParentId, null)
    selected.clear()
    setShowPropose(showPropose, true)
}
private fun confirmMeetingOnClick(
    cm: org.json.JSONObject,
    session: StaffSession,
    scope: CoroutineScope,
    bundle: MutableState<JSONObject?>,
    api: StaffApi,
    busy: MutableState<Boolean>,
    patientId: String,
    context: Context,
    patientName: String,
    error: MutableState<String?>
) {
    val t = threadId(bundle) ?: return
    val mid = cm.optString("id")
    val tok = session.token ?: return
    if (mid.isBlank()) return
    scope.launch { confirmMeetingRequest(api, tok, t, mid, busy, scope, session, patientId, bundle, context, patientName, error) }
}
private fun pickSlotOnClick(
    scope: CoroutineScope,
    bundle: MutableState<JSONObject?>,
    session: StaffSession,
    api: StaffApi,
    p: org.json.JSONObject,
    slot: String,
    busy: MutableState<Boolean>,
    patientId: String,
    context: Context,
    patientName: String,
    error: MutableState<String?>
) {
    val t = threadId(bundle) ?: return
    scope.launch { pickSlotRequest(session, api, t, p, slot, busy, scope, patientId, bundle, context, patientName, error) }
}
private fun pickDayOnClick(
    p: org.json.JSONObject,
    selected: SnapshotStateList<String>,
    counterParentId: MutableState<String?>,
    day: MutableState<String>,
    showPropose: MutableState<Boolean>
) {
    // This makes the new proposal a counter to p.
    setCounterParentId(counterParentId, p.optString("id"))
    selected.clear()
    // Only the first 10 characters of localDate are kept. If the date is blank, the current day is
    // kept.
    val ymd = p.optString("localDate").take(10)
    setDay(day, ymd.ifBlank { getDay(day) })
    setShowPropose(showPropose, true)
}
private fun submitProposalOnClick(
    selected: SnapshotStateList<String>,
    scope: CoroutineScope,
    bundle: MutableState<JSONObject?>,
    error: MutableState<String?>,
    counterParentId: MutableState<String?>,
    session: StaffSession,
    api: StaffApi,
    busy: MutableState<Boolean>,
    day: MutableState<String>,
    showPropose: MutableState<Boolean>,
    patientId: String,
    context: Context,
    patientName: String
) {
    val t = threadId(bundle) ?: return
    // A proposal needs exactly three selected times, no more and no fewer.
    if (selected.size != 3) {
        setError(error, "Select exactly 3 times")
        return
    }
    // This is read at click time. Null sends a new proposal; otherwise it counters that id.
    val cid = getCounterParentId(counterParentId)
    scope.launch { submitProposalRequest(session, api, t, selected, cid, busy, day, counterParentId, showPropose, scope, patientId, bundle, context, patientName, error) }
}
private fun sendTextOnClick(
    scope: CoroutineScope,
    bundle: MutableState<JSONObject?>,
    text: MutableState<String>,
    session: StaffSession,
    api: StaffApi,
    busy: MutableState<Boolean>,
    patientId: String,
    context: Context,
    patientName: String,
    error: MutableState<String?>
) {
    val t = threadId(bundle) ?: return
    // Surrounding whitespace is trimmed, and whitespace-only messages are not sent.
    val body = getText(text).trim()
    if (body.isBlank()) return
    scope.launch { sendTextRequest(session, api, t, body, busy, text, scope, patientId, bundle, context, patientName, error) }
}
private fun audioCaptureOnClick(
    scope: CoroutineScope,
    bundle: MutableState<JSONObject?>,
    session: StaffSession,
    api: StaffApi,
    context: Context,
    busy: MutableState<Boolean>,
    patientId: String,
    patientName: String,
    error: MutableState<String?>
) {
    val t = threadId(bundle) ?: return
    scope.launch { audioCaptureRequest(session, api, t, context, busy, scope, patientId, bundle, patientName, error) }
}
private fun proposeResetOnClick(
    selected: SnapshotStateList<String>,
    counterParentId: MutableState<String?>,
    showPropose: MutableState<Boolean>
) {
    setCounterParentId(counterParentId, null)
    selected.clear()
    setShowPropose(showPropose, true)
}
private fun proposeToggleOnClick(
    selected: SnapshotStateList<String>,
    showPropose: MutableState<Boolean>,
    counterParentId: MutableState<String?>
) {
    // Closing the panel drops the counter target. Opening it clears the selection but keeps any
    // counter target already set.
    if (getShowPropose(showPropose)) {
        setShowPropose(showPropose, false)
        setCounterParentId(counterParentId, null)
    } else {
        selected.clear()
        setShowPropose(showPropose, true)
    }
}
private fun attachmentOnClick(
    scope: CoroutineScope,
    bundle: MutableState<JSONObject?>,
    session: StaffSession,
    api: StaffApi,
    context: Context,
    busy: MutableState<Boolean>,
    patientId: String,
    patientName: String,
    error: MutableState<String?>
) {
    val t = threadId(bundle) ?: return
    scope.launch { attachmentRequest(session, api, t, context, busy, scope, patientId, bundle, patientName, error) }
}
