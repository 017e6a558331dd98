/*
 * Runs an automatic update check, then sets up soft-alert polling depending on sign-in, then runs
 * a second automatic check eight seconds later.
 */
package com.solmetro.staff

import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.AppUpdateInfo
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.notify.SoftAlertPoll
import kotlinx.coroutines.delay

internal suspend fun runStartupChecks(
    activity: MainActivity,
    session: StaffSession,
    update: MutableState<AppUpdateInfo?>,
    showUpdateDialog: MutableState<Boolean>,
    upToDate: MutableState<Boolean>,
    updateCheckError: MutableState<String?>,
) {
    doUpdateCheck(update, showUpdateDialog, upToDate, updateCheckError, isManual = false)
    // A signed-in session hands its token to the poller; without one, only the next poll is
    // scheduled.
    if (session.isSignedIn()) SoftAlertPoll.rememberToken(activity.applicationContext, session.token, false)
    else SoftAlertPoll.scheduleNext(activity.applicationContext)
    // The second check writes the same state holders, so its result replaces the first one's.
    delay(8000)
    doUpdateCheck(update, showUpdateDialog, upToDate, updateCheckError, isManual = false)
}
