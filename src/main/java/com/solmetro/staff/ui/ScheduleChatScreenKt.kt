package com.solmetro.staff.ui

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.notify.MeetingAlarms
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private fun setBundle(bundle: MutableState<JSONObject?>, value: JSONObject?) {
    bundle.value = value
}

internal fun setError(error: MutableState<String?>, value: String?) {
    error.value = value
}

internal fun setText(text: MutableState<String>, value: String) {
    text.value = value
}

internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

internal fun setShowPropose(showPropose: MutableState<Boolean>, value: Boolean) {
    showPropose.value = value
}

private fun setDay(day: MutableState<String>, value: String) {
    day.value = value
}

private fun setRecording(recording: MutableState<Boolean>, value: Boolean) {
    recording.value = value
}

private fun setRecorder(recorder: MutableState<MediaRecorder?>, value: MediaRecorder?) {
    recorder.value = value
}

private fun setAudioFile(audioFile: MutableState<File?>, value: File?) {
    audioFile.value = value
}

private fun setRecordStart(start: MutableLongState, value: Long) {
    start.longValue = value
}

private fun setPlayingUrl(playingUrl: MutableState<String?>, value: String?) {
    playingUrl.value = value
}

internal fun setCounterParentId(counterParentId: MutableState<String?>, value: String?) {
    counterParentId.value = value
}

private fun startAudioCapture(
    context: Context,
    recording: MutableState<Boolean>,
    recorder: MutableState<MediaRecorder?>,
    audioFile: MutableState<File?>,
    recordStartedAt: MutableLongState,
    error: MutableState<String?>,
): Boolean {
    if (recording.value) return true
    return try {
        val file = File(context.cacheDir, "staff_chat_${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        // MediaRecorder requires this order: source, format, encoder, output file, then prepare
        // and start. Changing it throws IllegalStateException.
        mr.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(file.absolutePath)
            prepare()
            start()
        }
        // State is stored only after start succeeds, so a failed start leaves recording false and
        // no recorder or file recorded.
        setRecorder(recorder, mr)
        setAudioFile(audioFile, file)
        // elapsedRealtime keeps counting through wall-clock changes, so durations stay correct.
        setRecordStart(recordStartedAt, SystemClock.elapsedRealtime())
        setRecording(recording, true)
        true
    } catch (e: Exception) {
        setError(error, e?.message ?: "Could not start recording")
        setRecording(recording, false)
        false
    }
}

// Stops and discards the current recording; recorder errors are ignored.
private fun cancelAudioCapture(
    recorder: MutableState<MediaRecorder?>,
    recording: MutableState<Boolean>,
    audioFile: MutableState<File?>,
    recordStartedAt: MutableLongState,
) {
    // Stop and release are guarded separately so release still runs when stop throws, for example
    // when stopped before any audio was captured.
    try {
        recorder.value?.stop()
    } catch (_: Exception) {
    }
    try {
        recorder.value?.release()
    } catch (_: Exception) {
    }
    setRecorder(recorder, null)
    setRecording(recording, false)
    audioFile.value?.delete()
    setAudioFile(audioFile, null)
    setRecordStart(recordStartedAt, 0L)
}

@Throws(JSONException::class)
private fun armMeetingAlarms(context: Context, patientName: String, b: JSONObject?) {
    // A missing thread or meetings list becomes an empty array, so syncing still runs.
    val meetings: JSONArray = b?.optJSONObject("thread")?.optJSONArray("meetings") ?: JSONArray()
    MeetingAlarms.syncFromMeetings(context, meetings, patientName)
}

internal fun reload(
    scope: CoroutineScope,
    session: StaffSession,
    api: StaffApi,
    patientId: String,
    bundle: MutableState<JSONObject?>,
    context: Context,
    patientName: String,
    error: MutableState<String?>,
) {
    scope.launch {
        try {
            // Without a token the coroutine ends quietly, leaving bundle and error unchanged.
            val t = session.token ?: return@launch
            val o = api.openChat(t, patientId)
            // The bundle is stored before alarms are armed, so an alarm failure shows an error
            // while the new bundle stays visible.
            setBundle(bundle, o)
            armMeetingAlarms(context, patientName, o)
            setError(error, null)
        } catch (e: Exception) {
            setError(error, e?.message)
        }
    }
}

/**
 * optString gives "" for a missing id; blank ids become null.
 */
private fun threadId(bundle: MutableState<JSONObject?>): String? =
    bundle.value?.optJSONObject("thread")?.optString("id")?.takeIf { it.isNotBlank() }
