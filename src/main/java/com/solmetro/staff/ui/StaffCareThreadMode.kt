/*
 * Lists the two modes of a staff care thread, chat and schedule.
 */
package com.solmetro.staff.ui

enum class StaffCareThreadMode {
    CHAT,
    SCHEDULE,
}
