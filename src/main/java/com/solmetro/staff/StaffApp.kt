/*
 * On each process start, registers the notification channel, then, only when a non-blank token is
 * stored, schedules a poll five seconds ahead and starts the poll service.
 */
package com.solmetro.staff

import android.app.Application
import com.solmetro.staff.notify.SoftAlertPoll
import com.solmetro.staff.notify.SoftAlertPollService
import com.solmetro.staff.notify.StaffTray

class StaffApp : Application() {
    override fun onCreate() {
        super.onCreate()
        StaffTray.ensureChannel(this)
        if (!SoftAlertPoll.storedToken(this).isNullOrBlank()) {
            SoftAlertPoll.scheduleNext(this, System.currentTimeMillis() + 5_000L)
            SoftAlertPollService.start(this)
        }
    }
}
