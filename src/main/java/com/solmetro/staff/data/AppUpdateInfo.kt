/*
 * Holds one parsed update manifest, used by the checker and the dialog.
 */
package com.solmetro.staff.data

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String,
)
