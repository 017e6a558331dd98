/*
 * Shows one patient's care thread as either a chat, with text and hold-to-record voice notes, or a
 * meeting scheduler, with meetings, proposals and a 15-minute slot picker. Its data is a JSON
 * bundle fetched with StaffApi.openChat. ScheduleChatScreen creates all Compose state once and
 * passes the MutableState holders to top-level helpers, which read and write them through small
 * get and set wrappers. Click handlers check for a thread id and token, then launch work on the
 * screen's coroutine scope, and reload refetches the bundle and passes its meetings to
 * MeetingAlarms. The busy flag disables most action buttons while work runs, and
 * startAudioCapture, cancelAudioCapture and stopAndSendAudio set or clear the four recording
 * holders together.
 */
package com.solmetro.staff.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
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
import android.util.Base64
import androidx.compose.runtime.snapshots.SnapshotStateList
import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import java.time.LocalDate

/**
 * Builds 96 pairs in time order (24 hours times 4 quarters), each a 24-hour "HH:mm" key and a
 * 12-hour label. For example h=0, m=15 gives "00:15" to "12:15 AM", and h=13, m=30 gives "13:30"
 * to "1:30 PM". Locale.US keeps the digits ASCII whatever the device locale.
 */
private fun fifteenMinSlots(): List<Pair<String, String>> {
    val out = ArrayList<Pair<String, String>>()
    for (h in 0..23) {
        for (m in listOf(0, 15, 30, 45)) {
            val hhmm = String.format(Locale.US, "%02d:%02d", h, m)
            // Midnight becomes 12 and afternoon hours drop by 12. Noon matches neither branch, so
            // it stays 12 and gets "PM" because h < 12 is false.
            val h12 = when {
                h == 0 -> 12
                h > 12 -> h - 12
                else -> h
            }
            val ap = if (h < 12) "AM" else "PM"
            out.add(hhmm to String.format(Locale.US, "%d:%02d %s", h12, m, ap))
        }
    }
    return out
}

/**
 * Looks the key up in the catalog one entry at a time. A key outside the catalog, such as "09:10"
 * or an empty string, is returned unchanged, so server values off the quarter-hour still show.
 */
private fun slotLabel12h(hhmm: String, catalog: List<Pair<String, String>>): String =
    catalog.firstOrNull { it.first == hhmm }?.second ?: hhmm

/** Period chips + slot grid and max [maxSlots] selections. */
@Composable
private fun MeetingTimeSlotPicker(
    catalog: List<Pair<String, String>>,
    selected: MutableList<String>,
    maxSlots: Int = 3
) {
    // Period 0..3 = Morning, Afternoon, Evening, Night (night wraps past midnight).
    fun inPeriod(hhmm: String, p: Int): Boolean {
        // Only the first two characters are read as the hour, so "09:30" gives 9 and falls in
        // Morning. A key whose first two characters are not digits is in no period and never
        // shows.
        val h = hhmm.take(2).toIntOrNull() ?: return false
        return when (p) {
            0 -> h in 5..11
            1 -> h in 12..16
            2 -> h in 17..20
            else -> h >= 21 || h <= 4
        }
    }

    // The period tab is local to this picker and starts at Morning, whatever slots are already
    // selected.
    var period by remember { mutableStateOf(0) }
    val periods = listOf("Morning", "Afternoon", "Evening", "Night")
    Text("Tap times to select (exactly $maxSlots)", color = StaffColors.mute, fontSize = 12.sp)
    Spacer(Modifier.height(6.dp))
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        periods.forEachIndexed { idx, label ->
            FilterChip(
                selected = period == idx,
                onClick = { period = idx },
                label = { Text(label, fontSize = 11.sp) }
            )
        }
    }
    Spacer(Modifier.height(6.dp))
    // The filter keeps catalog order, so Night lists 00:00 through 04:45 first and then 21:00
    // through 23:45.
    val slots = catalog.filter { inPeriod(it.first, period) }
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 220.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Rows of three chips. Morning has 7 hours times 4 = 28 slots, which makes 9 full rows and
        // a last row of 1. Afternoon has 20 slots (last row 2), Evening has 16 (last row 1) and
        // Night has 36 (all rows full).
        slots.chunked(3).forEach { row ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { (hhmm, label) ->
                    val on = selected.contains(hhmm)
                    // The chip toggles membership in the caller's list, so selections survive
                    // switching periods. At the limit, unselected chips are disabled but selected
                    // ones stay enabled so they can be removed.
                    FilterChip(
                        selected = on,
                        onClick = {
                            if (on) selected.remove(hhmm)
                            else if (selected.size < maxSlots) selected.add(hhmm)
                        },
                        label = { Text(label, fontSize = 12.sp) },
                        modifier = Modifier.weight(1f),
                        enabled = on || selected.size < maxSlots
                    )
                }
                // Fills a short last row with weighted spacers so its chips keep the same width as
                // the full rows above.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
    // Lists the picks in the order they were tapped, not in time order, and turns green only when
    // the count reaches maxSlots.
    Text(
        "Selected ${selected.size}/$maxSlots: ${
            selected.joinToString(", ") { slotLabel12h(it, catalog) }.ifBlank { "none" }
        }",
        color = if (selected.size == maxSlots) StaffColors.green else StaffColors.mute,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * The wrappers below only read or write a holder's value. Writing through them recomposes whatever
 * reads that holder.
 */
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

private fun getText(text: MutableState<String>): String = text.value

private fun getShowPropose(showPropose: MutableState<Boolean>): Boolean = showPropose.value

private fun getDay(day: MutableState<String>): String = day.value

private fun getRecorder(recorder: MutableState<MediaRecorder?>): MediaRecorder? = recorder.value

private fun getAudioFile(audioFile: MutableState<File?>): File? = audioFile.value

private fun getRecordStartedAt(recordStartedAt: MutableLongState): Long = recordStartedAt.longValue

private fun getCounterParentId(counterParentId: MutableState<String?>): String? = counterParentId.value

private fun startAudioCapture(
    context: Context,
    recording: MutableState<Boolean>,
    recorder: MutableState<MediaRecorder?>,
    audioFile: MutableState<File?>,
    recordStartedAt: MutableLongState,
    error: MutableState<String?>,
): Boolean {
    // A press that arrives during an ongoing capture reuses it and reports success, so the caller
    // goes on to wait for release.
    if (recording.value) return true
    return try {
        // Each capture gets a new cache file named by timestamp. The file is deleted after sending
        // or on cancel.
        val file = File(context.cacheDir, "staff_chat_${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        // MediaRecorder needs this order: source, output format, encoder, output file, prepare,
        // start. Calling the setters out of order throws IllegalStateException.
        mr.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(file.absolutePath)
            prepare()
            start()
        }
        // The holders are written only after start succeeds, so a failed start leaves no recorder,
        // file or start time behind.
        setRecorder(recorder, mr)
        setAudioFile(audioFile, file)
        setRecordStart(recordStartedAt, SystemClock.elapsedRealtime())
        setRecording(recording, true)
        true
    } catch (e: Exception) {
        // Returning false tells the press handler to stop without waiting for release.
        setError(error, e.message ?: "Could not start recording")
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
    // stop() can throw when almost nothing was captured. Each call has its own try so that
    // release, and the state reset after it, still run.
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
    // Deletes the partial file so abandoned captures do not accumulate in the cache.
    audioFile.value?.delete()
    setAudioFile(audioFile, null)
    // A start time of zero means no recording. stopAndSendAudio treats zero as a hold of 0 ms.
    setRecordStart(recordStartedAt, 0L)
}

@Throws(JSONException::class)
private fun armMeetingAlarms(context: Context, patientName: String, b: JSONObject?) {
    // A null bundle, or a bundle with no thread or no meetings, yields an empty array, so
    // syncFromMeetings is still called with it.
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
    // Returns at once. The fetch and the state updates happen later in the launched coroutine.
    scope.launch {
        try {
            // Without a session token the coroutine ends quietly and leaves both bundle and error
            // unchanged.
            val t = session.token ?: return@launch
            val o = api.openChat(t, patientId)
            // The bundle is stored before the alarms are armed, so if arming throws, the new data
            // still shows alongside the error message.
            setBundle(bundle, o)
            armMeetingAlarms(context, patientName, o)
            // The error is cleared only after both the fetch and the alarm sync succeed.
            setError(error, null)
        } catch (e: Exception) {
            setError(error, e.message)
        }
    }
}

/**
 * A missing or blank thread id gives null, which makes every handler that checks it return early.
 */
private fun threadId(bundle: MutableState<JSONObject?>): String? =
    bundle.value?.optJSONObject("thread")?.optString("id")?.takeIf { it.isNotBlank() }

// The audio stop-and-send routine and the click handlers that start coroutines for chat,
// meeting and proposal actions.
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
    // Without a thread there is nowhere to send the note, so the capture is discarded at once.
    val t = threadId(bundle) ?: run {
        cancelAudioCapture(recorder, recording, audioFile, recordStartedAt)
        return
    }
    // Hold time is measured on the elapsed-realtime clock. For example, a start at 10,000 ms and a
    // release at 10,450 ms give 450.
    val held = if (getRecordStartedAt(recordStartedAt) > 0L) {
        SystemClock.elapsedRealtime() - getRecordStartedAt(recordStartedAt)
    } else {
        0L
    }
    // Holds under 600 ms count as accidental taps. With the 450 ms example above, the recording is
    // discarded and nothing is uploaded.
    if (held < 600L) {
        cancelAudioCapture(recorder, recording, audioFile, recordStartedAt)
        return
    }
    // busy is set inside the coroutine, and the finally block clears it on every exit, including
    // the early returns.
    scope.launch {
        setBusy(busy, true)
        try {
            // When there is no token the coroutine returns here, and the finally block still
            // clears busy.
            val tok = session.token ?: return@launch
            try {
                // Errors while stopping are ignored so that release and the state reset still run.
                getRecorder(recorder)?.stop()
            } catch (e: Exception) {
                // Failures while stopping the recorder are ignored
            }
            getRecorder(recorder)?.release()
            // The holders are cleared before the upload, so a new press can start a fresh capture
            // while this note is sending.
            setRecorder(recorder, null)
            setRecording(recording, false)
            val f = getAudioFile(audioFile)
            setAudioFile(audioFile, null)
            setRecordStart(recordStartedAt, 0L)
            // Missing, vanished or under-32-byte files are deleted and not sent.
            if (f == null || !f.exists() || f.length() < 32L) {
                f?.delete()
                return@launch
            }
            // Reads the whole file into memory and encodes it as one Base64 string with no line
            // breaks. The "audio/mp4" type matches the MPEG_4 output format set when recording
            // started.
            val b64 = Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)
            // The file is deleted before the upload, so a failed upload cannot be retried from
            // disk.
            f.delete()
            api.chatSendAudio(tok, t, b64, "audio/mp4")
            // reload launches its own coroutine, so the finally block here can clear busy before
            // the refreshed thread arrives.
            reload(scope, session, api, patientId, bundle, context, patientName, error)
        } catch (e: Exception) {
            setError(error, e.message)
            setRecording(recording, false)
        } finally {
            setBusy(busy, false)
        }
    }
}
private fun cancelMeetingOnClick(
    activeMeeting: JSONObject?,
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
    // Without a thread or token the handler returns silently. Only a missing meeting id produces a
    // visible error.
    val t = threadId(bundle) ?: return
    val mid = activeMeeting?.optString("id").orEmpty()
    val tok = session.token ?: return
    if (mid.isBlank()) {
        setError(error, "No scheduled meeting to cancel")
        return
    }
    // The actual cancellation is done by cancelMeeting in a coroutine on the screen scope, with
    // everything it needs to refresh.
    scope.launch { cancelMeeting(api, tok, t, mid, context, patientName, busy, scope, session, patientId, bundle, error) }
}
private fun rescheduleMeetingOnClick(
    activeMeeting: JSONObject?,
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
    // Unlike the other handlers, this one checks nothing: the thread id, meeting id and token are
    // passed on as read, and the token and thread id may be null.
    val t = threadId(bundle)
    val mid = activeMeeting?.optString("id").orEmpty()
    val tok = session.token
    scope.launch { rescheduleMeeting(context, api, session, scope, patientId, patientName, t, mid, tok, selected, busy, bundle, error, counterParentId, showPropose) }
}
private fun proposeNewTimesClick(
    selected: SnapshotStateList<String>,
    counterParentId: MutableState<String?>,
    showPropose: MutableState<Boolean>
) {
    // Opens the form as a new proposal. The counter target and the selection are cleared, and the
    // chosen day is kept.
    setCounterParentId(counterParentId, null)
    selected.clear()
    setShowPropose(showPropose, true)
}
private fun dismissMeetingOnClick(
    cm: JSONObject,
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
    // Returns silently when the thread, token or meeting id is missing.
    val t = threadId(bundle) ?: return
    val mid = cm.optString("id")
    val tok = session.token ?: return
    if (mid.isBlank()) return
    scope.launch { dismissMeeting(context, api, session, scope, patientId, patientName, t, mid, tok, busy, bundle, error) }
}
private fun pickSlotOnClick(
    scope: CoroutineScope,
    bundle: MutableState<JSONObject?>,
    session: StaffSession,
    api: StaffApi,
    p: JSONObject,
    slot: String,
    busy: MutableState<Boolean>,
    patientId: String,
    context: Context,
    patientName: String,
    error: MutableState<String?>
) {
    // Hands the proposal and the chosen slot to acceptSlot in a coroutine.
    val t = threadId(bundle) ?: return
    scope.launch { acceptSlot(session, api, t, p, slot, busy, scope, patientId, bundle, context, patientName, error) }
}
private fun counterProposalOnClick(
    p: JSONObject,
    selected: SnapshotStateList<String>,
    counterParentId: MutableState<String?>,
    day: MutableState<String>,
    showPropose: MutableState<Boolean>
) {
    // Storing the proposal id switches the form into counter mode, which changes its title and is
    // passed on when it is submitted.
    setCounterParentId(counterParentId, p.optString("id"))
    selected.clear()
    // Keeps only the first 10 characters of the proposal's date, which matches the "YYYY-MM-DD"
    // form the day field expects. A blank date leaves the current day unchanged.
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
    // Exactly three picks are required here, which matches the picker's default maxSlots.
    if (selected.size != 3) {
        setError(error, "Select exactly 3 times")
        return
    }
    // A null id means a new proposal. A non-null id means a counter to that proposal.
    val cid = getCounterParentId(counterParentId)
    // The live selection list is passed on, not a copy.
    scope.launch { proposeSchedule(session, api, t, selected, cid, busy, day, counterParentId, showPropose, scope, patientId, bundle, context, patientName, error) }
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
    // Surrounding whitespace is trimmed, and blank messages are dropped without any error.
    val body = getText(text).trim()
    if (body.isBlank()) return
    scope.launch { sendChatText(session, api, t, body, busy, text, scope, patientId, bundle, context, patientName, error) }
}
private fun clearChatHistoryOnClick(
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
    // The clearing itself is done by clearChatHistory in a coroutine.
    scope.launch { clearChatHistory(session, api, t, context, busy, scope, patientId, bundle, patientName, error) }
}
private fun proposeResetOnClick(
    selected: SnapshotStateList<String>,
    counterParentId: MutableState<String?>,
    showPropose: MutableState<Boolean>
) {
    // Behaves like "Propose new times": it leaves counter mode and empties the selection, while
    // the form stays open.
    setCounterParentId(counterParentId, null)
    selected.clear()
    setShowPropose(showPropose, true)
}
private fun proposeToggleOnClick(
    selected: SnapshotStateList<String>,
    showPropose: MutableState<Boolean>,
    counterParentId: MutableState<String?>
) {
    // Closing drops the counter target but keeps the picks. Opening clears the picks and leaves
    // any counter target as it was.
    if (getShowPropose(showPropose)) {
        setShowPropose(showPropose, false)
        setCounterParentId(counterParentId, null)
    } else {
        selected.clear()
        setShowPropose(showPropose, true)
    }
}
private fun clearMeetingHistoryOnClick(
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
    // The clearing itself is done by clearMeetingHistory in a coroutine.
    scope.launch { clearMeetingHistory(session, api, t, context, busy, scope, patientId, bundle, patientName, error) }
}

/** Plays [url], or stops it when it is the one playing; a new play stops the previous one. */
private fun playAudio(url: String, player: MutableState<MediaPlayer?>, playingUrl: MutableState<String?>, error: MutableState<String?>) {
    // Tests for a repeat tap before the state below is reset.
    val again = playingUrl.value == url
    // Any player already in use is released first, so at most one voice note plays at a time.
    player.value?.release()
    player.value = null
    setPlayingUrl(playingUrl, null)
    if (again) return
    try {
        val mp = MediaPlayer()
        mp.setDataSource(url)
        // With asynchronous preparation, playback begins only in this listener.
        mp.setOnPreparedListener { it.start() }
        mp.setOnCompletionListener {
            it.release()
            // Clears the state only if this player is still the current one, so a newer playback
            // is not affected.
            if (player.value === it) {
                player.value = null
                setPlayingUrl(playingUrl, null)
            }
        }
        // Prepares without blocking the UI thread while the URL's data loads.
        mp.prepareAsync()
        // The player is stored before preparation finishes, so a second tap can release it while
        // it is still loading.
        player.value = mp
        setPlayingUrl(playingUrl, url)
    } catch (e: Exception) {
        setError(error, e.message ?: "Could not play")
    }
}

/** The care thread with one patient, shown inside the chart: chat or meeting schedule. */
@Composable
@OptIn(ExperimentalLayoutApi::class)
fun ScheduleChatScreen(
    api: StaffApi,
    session: StaffSession,
    patientId: String,
    patientName: String,
    mode: StaffCareThreadMode,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every state holder is remembered here and passed by reference to the helpers above, so it
    // lasts while this screen stays in composition.
    val bundle = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val text = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val showPropose = remember { mutableStateOf(false) }
    // The default day is tomorrow, in ISO form, which matches the day field's label.
    val day = remember { mutableStateOf(LocalDate.now().plusDays(1).toString()) }
    val recording = remember { mutableStateOf(false) }
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val audioFile = remember { mutableStateOf<File?>(null) }
    val recordStartedAt = remember { mutableLongStateOf(0L) }
    val playingUrl = remember { mutableStateOf<String?>(null) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    // null means the form makes a new proposal. A proposal id means it counters that proposal.
    val counterParentId = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateListOf<String>() }
    val catalog = remember { fifteenMinSlots() }
    // The permission result is ignored, so after granting, the user has to press again to record.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // Keyed on patientId, so the thread is fetched again when the patient changes.
    LaunchedEffect(patientId) { reload(scope, session, api, patientId, bundle, context, patientName, error) }
    // When the screen leaves composition, the player is released and any recording in progress is
    // stopped and its file deleted.
    DisposableEffect(Unit) {
        onDispose {
            player.value?.release()
            cancelAudioCapture(recorder, recording, audioFile, recordStartedAt)
        }
    }

    // thread is null until the first load succeeds.
    val thread = bundle.value?.optJSONObject("thread")
    // Most action buttons use this flag, so they stay disabled while any launched action is
    // running.
    val on = !busy.value
    val green = ButtonDefaults.buttonColors(containerColor = StaffColors.green)
    // Reads an array from the thread. A missing array, a null thread or non-object entries give
    // fewer items or an empty list.
    fun list(key: String): List<JSONObject> =
        thread?.optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()

    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        error.value?.let { Text(it, color = StaffColors.red) }
        // The spinner shows while busy, and also before the first load as long as no error has
        // appeared.
        if (busy.value || (thread == null && error.value == null)) CircularProgressIndicator(color = StaffColors.green, modifier = Modifier.size(24.dp))
        if (mode == StaffCareThreadMode.CHAT) {
            val messages = list("messages")
            if (messages.isEmpty()) Text("No messages yet.", color = StaffColors.mute, fontSize = 13.sp)
            messages.forEach { m ->
                val mine = m.optString("sender") == "STAFF"
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp)
                        .background(if (mine) StaffColors.greenLight else StaffColors.surface, RoundedCornerShape(10.dp))
                        .padding(8.dp),
                ) {
                    Text(m.optString("senderName"), color = StaffColors.mute, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    // A play button appears only for AUDIO messages with a usable URL. The check
                    // also rejects the literal text "null" that optString can return.
                    val url = m.optString("audioUrl").takeIf { m.optString("kind") == "AUDIO" && it.isNotBlank() && it != "null" }
                    if (url == null) {
                        Text(m.optString("body"), color = StaffColors.ink)
                    } else {
                        TextButton(onClick = { playAudio(url, player, playingUrl, error) }) {
                            // The label follows playingUrl, so only the note that is currently
                            // playing shows Stop.
                            Text(if (playingUrl.value == url) "■ Stop voice note" else "▶ Play voice note")
                        }
                    }
                }
            }
            OutlinedTextField(
                value = getText(text),
                onValueChange = { setText(text, it) },
                label = { Text("Message") },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(
                    onClick = { sendTextOnClick(scope, bundle, text, session, api, busy, patientId, context, patientName, error) },
                    enabled = on,
                    colors = green,
                ) { Text("Send") }
                // Press and hold records; release sends (holds under 600 ms are dropped by stopAndSendAudio).
                Text(
                    "Hold to record",
                    color = StaffColors.onGreen,
                    modifier = Modifier
                        .background(if (recording.value) StaffColors.red else StaffColors.greenDark, RoundedCornerShape(20.dp))
                        .pointerInput(patientName) {
                            // The gesture block restarts when patientName changes. Each press
                            // either starts a capture or asks for the microphone permission.
                            detectTapGestures(onPress = {
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                    // Asks for the permission and ends the press. This press
                                    // records nothing.
                                    askMic.launch(Manifest.permission.RECORD_AUDIO)
                                    return@detectTapGestures
                                }
                                if (!startAudioCapture(context, recording, recorder, audioFile, recordStartedAt, error)) return@detectTapGestures
                                if (tryAwaitRelease()) {
                                    stopAndSendAudio(scope, bundle, recorder, recording, audioFile, recordStartedAt, session, api, busy, patientId, context, patientName, error)
                                } else {
                                    cancelAudioCapture(recorder, recording, audioFile, recordStartedAt)
                                }
                            })
                        }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                )
            }
            // Shown only while the recording flag is set.
            if (recording.value) Text("Recording… release to send", color = StaffColors.red, fontSize = 12.sp)
            OutlinedButton(
                onClick = { clearChatHistoryOnClick(scope, bundle, session, api, context, busy, patientId, patientName, error) },
                enabled = on,
            ) { Text("Clear chat history") }
        } else {
            Text("Meetings", color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
            val meetings = list("meetings")
            if (meetings.isEmpty()) Text("No meetings yet.", color = StaffColors.mute, fontSize = 13.sp)
            meetings.forEach { m ->
                val confirmed = m.optString("status") == "CONFIRMED"
                // Counts as acknowledged only when the field is present, not JSON null, and not
                // blank.
                val acked = !m.isNull("acknowledgedAt") && m.optString("acknowledgedAt").isNotBlank()
                Text(
                    "${m.optString("localDate")} at ${slotLabel12h(m.optString("slotHhmm"), catalog)} · ${m.optString("status")}" +
                        if (acked) " · acknowledged" else "",
                    color = if (confirmed) StaffColors.ink else StaffColors.mute,
                    modifier = Modifier.padding(top = 4.dp),
                )
                // Only confirmed meetings get action buttons. Other statuses are listed greyed
                // out.
                if (confirmed) {
                    FlowRow {
                        // Acknowledge is offered only until the server records an acknowledgement.
                        if (!acked) {
                            TextButton(
                                onClick = { dismissMeetingOnClick(m, session, scope, bundle, api, busy, patientId, context, patientName, error) },
                                enabled = on,
                            ) { Text("Acknowledge") }
                        }
                        TextButton(
                            onClick = { cancelMeetingOnClick(m, session, scope, bundle, error, api, context, patientName, busy, patientId) },
                            enabled = on,
                        ) { Text("Cancel meeting", color = StaffColors.red) }
                        TextButton(
                            onClick = {
                                rescheduleMeetingOnClick(m, session, scope, bundle, api, context, patientName, selected, busy, patientId, error, counterParentId, showPropose)
                            },
                            enabled = on,
                        ) { Text("Reschedule") }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Text("Proposals", color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
            val proposals = list("proposals")
            if (proposals.isEmpty()) Text("No proposals yet.", color = StaffColors.mute, fontSize = 13.sp)
            proposals.forEach { p ->
                val slots = p.optJSONArray("slots")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
                // Anything not proposed by the patient is labelled as the staff member's own.
                val byPatient = p.optString("proposedBy") == "PATIENT"
                Text(
                    "${if (byPatient) "Patient" else "You"}: ${p.optString("localDate")} · ${slots.joinToString(", ") { slotLabel12h(it, catalog) }} · ${p.optString("status")}",
                    color = StaffColors.ink,
                    modifier = Modifier.padding(top = 4.dp),
                )
                // Only open proposals from the patient can be accepted or countered. Each slot
                // gets its own Accept button.
                if (byPatient && p.optString("status") == "OPEN") {
                    slots.forEach { slot ->
                        TextButton(
                            onClick = { pickSlotOnClick(scope, bundle, session, api, p, slot, busy, patientId, context, patientName, error) },
                            enabled = on,
                        ) { Text("Accept ${slotLabel12h(slot, catalog)}") }
                    }
                    TextButton(onClick = { counterProposalOnClick(p, selected, counterParentId, day, showPropose) }, enabled = on) { Text("Counter") }
                }
            }
            Spacer(Modifier.height(8.dp))
            // The form stays open until Close is tapped. While it is closed, a single button opens
            // a new proposal.
            if (getShowPropose(showPropose)) {
                Text(
                    if (getCounterParentId(counterParentId) != null) "Counter-proposal" else "New proposal",
                    color = StaffColors.ink,
                    fontWeight = FontWeight.SemiBold,
                )
                OutlinedTextField(
                    value = getDay(day),
                    onValueChange = { setDay(day, it) },
                    label = { Text("Day (YYYY-MM-DD)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The picker writes straight into the shared list that submitProposalOnClick
                // checks for exactly three entries.
                MeetingTimeSlotPicker(catalog, selected)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = {
                            submitProposalOnClick(selected, scope, bundle, error, counterParentId, session, api, busy, day, showPropose, patientId, context, patientName)
                        },
                        enabled = on,
                        colors = green,
                    ) { Text("Send proposal") }
                    // Clear and Close have no enabled flag, so they stay active while busy.
                    TextButton(onClick = { proposeResetOnClick(selected, counterParentId, showPropose) }) { Text("Clear") }
                    TextButton(onClick = { proposeToggleOnClick(selected, showPropose, counterParentId) }) { Text("Close") }
                }
            } else {
                Button(onClick = { proposeNewTimesClick(selected, counterParentId, showPropose) }, enabled = on, colors = green) {
                    Text("Propose new times")
                }
            }
            // The clearing itself is done by clearMeetingHistory in a coroutine.
            OutlinedButton(
                onClick = { clearMeetingHistoryOnClick(scope, bundle, session, api, context, busy, patientId, patientName, error) },
                enabled = on,
            ) { Text("Clear meeting history") }
        }
    }
}
