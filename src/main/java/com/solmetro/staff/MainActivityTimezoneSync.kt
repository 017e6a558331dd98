/*
 * Re-resolves the automatic device timezone and reports it to the API as "auto", unless the user
 * set the zone manually.
 */
package com.solmetro.staff

import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.data.TimezoneSettings

/** Pushes the automatically resolved device timezone to the server when it changed. */
internal suspend fun timezoneAutoSync(
    activity: MainActivity,
    session: StaffSession,
    api: StaffApi,
) {
    // Any exception from settings, resolution or the request is swallowed, so a failed sync stays
    // silent.
    try {
        val tz = TimezoneSettings(activity.applicationContext)
        if (tz.isManual()) return
        val previous = tz.getTimezone()
        val resolved = tz.resolveAuto(forceRefresh = true)
        val token = session.token
        // A request is sent only with a non-blank token and a non-blank resolved zone that differs
        // from the stored one, so an unchanged zone sends nothing.
        if (!token.isNullOrBlank() && resolved.isNotBlank() && resolved != previous) {
            api.updateTimezone(token, resolved, "auto")
        }
    } catch (_: Exception) {
        // ignore
    }
}
