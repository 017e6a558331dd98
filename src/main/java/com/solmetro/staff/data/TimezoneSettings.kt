package com.solmetro.staff.data

import android.content.Context
import java.util.TimeZone

/** The staff member's timezone: the device zone unless one was set by hand. */
class TimezoneSettings(context: Context) {
    private val prefs = context.getSharedPreferences("sehat_staff_timezone", Context.MODE_PRIVATE)

    fun isManual(): Boolean = prefs.getBoolean(KEY_MANUAL, false)

    /** The stored zone id, blank when none is stored yet. */
    fun getTimezone(): String = prefs.getString(KEY_ZONE, "").orEmpty()

    /** Reads the device zone and stores it; without [forceRefresh] a stored zone is kept. */
    fun resolveAuto(forceRefresh: Boolean = false): String {
        val stored = getTimezone()
        if (!forceRefresh && stored.isNotBlank()) return stored
        val zone = TimeZone.getDefault().id
        prefs.edit().putString(KEY_ZONE, zone).apply()
        return zone
    }

    private companion object {
        const val KEY_MANUAL = "manual"
        const val KEY_ZONE = "zone"
    }
}
