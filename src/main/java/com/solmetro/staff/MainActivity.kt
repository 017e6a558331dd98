/*
 * Sets the stored language for the signed-in user before any UI is built, then hands composition
 * to the content returned by OnCreateContent. UpdateDialog draws the update prompt from an
 * AppUpdateInfo and an optional UpdateProgress, and reports the user's choice through two
 * callbacks.
 */
package com.solmetro.staff

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.solmetro.staff.data.AppUpdateInfo
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.data.UpdateProgress
import java.util.Locale

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = StaffSession(this)
        val api = StaffApi()
        // This runs before setContent, so the first composition already reads strings in the
        // stored language; with no user, the device locale stays as it is.
        session.user()?.let { applyLanguage(session.languageForEmail(it.email)) }
        // OnCreateContent returns a composable that is invoked here, inside the composition.
        setContent { OnCreateContent(session, api, this)() }
    }

    /** Switches the activity's strings and layout direction to [code] ("en" or "ur"). */
    fun applyLanguage(code: String) {
        val locale = Locale(code)
        // This changes the process-wide default, so Locale-based formatting elsewhere also follows
        // the chosen language.
        Locale.setDefault(locale)
        // The configuration is copied so the locale can be set on the copy before it is applied.
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
        // setLocale also derives the layout direction, so "ur" gives right-to-left and "en"
        // left-to-right; the window is set to match.
        window.decorView.layoutDirection = config.layoutDirection
    }
}

/**
 * Both buttons are disabled while busy, so an update cannot be started twice or put off
 * mid-download.
 */
@Composable
internal fun UpdateDialog(
    info: AppUpdateInfo,
    progress: UpdateProgress?,
    busy: Boolean,
    onDismiss: () -> Unit,
    onUpdate: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.update_available_title)) },
        text = {
            val line = stringResource(R.string.update_available_body, info.versionName)
            val progressKey =
                when (val p = progress) {
                    is UpdateProgress.Downloading -> stringResource(R.string.update_downloading, p.percent)
                    is UpdateProgress.ReadyToInstall -> stringResource(R.string.update_install_prompt)
                    is UpdateProgress.Failed -> stringResource(R.string.update_failed, p.message)
                    // With no progress the key is empty, and the blank check below falls through
                    // to the plain text.
                    null -> ""
                }
            Text(
                when {
                    // With notes "Fixes" and 40% downloaded, the text is the version line, a blank
                    // line, "Fixes", a blank line, then the downloading line.
                    progressKey.isNotBlank() ->
                        buildString {
                            append(line)
                            if (info.notes.isNotBlank()) append("\n\n").append(info.notes)
                            append("\n\n").append(progressKey)
                        }
                    info.notes.isNotBlank() -> "$line\n\n${info.notes}"
                    else -> line
                },
            )
        },
        confirmButton = {
            TextButton(onClick = onUpdate, enabled = !busy) {
                Text(stringResource(R.string.update_now))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text(stringResource(R.string.update_later))
            }
        },
    )
}
