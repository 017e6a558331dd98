/*
 * Runs the soft-alert poll on the IO dispatcher in a loop, stopping when the scope is cancelled or
 * the resumed flag turns false.
 */
package com.solmetro.staff

import androidx.compose.runtime.MutableState
import com.solmetro.staff.notify.SoftAlertPoll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Polls for soft alerts every 10 seconds while the app stays resumed. */
internal suspend fun CoroutineScope.pollSoftAlertsWhileResumed(
    appResumed: MutableState<Boolean>,
    activity: MainActivity,
) {
    if (!appResumed.value) return
    // The flag is read once per round, so a pause is noticed only after the current delay ends;
    // once this returns, nothing here restarts it.
    while (isActive && appResumed.value) {
        withContext(Dispatchers.IO) { SoftAlertPoll.pollNow(activity.applicationContext) }
        delay(10_000)
    }
}
