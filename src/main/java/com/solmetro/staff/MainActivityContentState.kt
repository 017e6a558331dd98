/*
 * Wraps every read and write of the content's MutableState holders in one object, and runs the
 * update check. Each getter returns the holder's value and each setter replaces it. runUpdateCheck
 * launches doUpdateCheck on the caller's scope and returns at once. The check later writes the
 * update info, the show-dialog flag, the up-to-date flag and the error string, which the content
 * reads to draw the banner and dialogs. The manual flag decides whether a check that finds no
 * update reports anything.
 */
package com.solmetro.staff

import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.AppUpdateChecker
import com.solmetro.staff.data.AppUpdateInfo
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.data.StaffUser
import com.solmetro.staff.data.UpdateProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** State accessors and actions that MainActivityContent calls on its state holders. */
internal object MainActivityContentState {
    /**
     * Reading .value here during composition makes the caller recompose on every tick change. The
     * profile path bumps the tick by passing this value plus one to setLangTick.
     */
    fun getLangTick(langTick: MutableState<Int>): Int = langTick.value

    fun setLangTick(langTick: MutableState<Int>, value: Int) {
        langTick.value = value
    }

    /**
     * Null means no signed-in user, and the content then shows the login screen.
     */
    fun getUser(user: MutableState<StaffUser?>): StaffUser? = user.value

    fun setUser(user: MutableState<StaffUser?>, value: StaffUser?) {
        user.value = value
    }

    /**
     * Routes are plain strings, and any value the content does not match shows the home screen.
     */
    fun getRoute(route: MutableState<String>): String = route.value

    fun setRoute(route: MutableState<String>, value: String) {
        route.value = value
    }

    fun getDarkTheme(darkTheme: MutableState<Boolean>): Boolean = darkTheme.value

    fun getOpenPatientId(openPatientId: MutableState<String?>): String? = openPatientId.value

    /**
     * Callers set this before switching to "chart", so the chart guard sees a non-null id.
     */
    fun setOpenPatientId(openPatientId: MutableState<String?>, value: String?) {
        openPatientId.value = value
    }

    fun getOpenPatientName(openPatientName: MutableState<String>): String = openPatientName.value

    fun setOpenPatientName(openPatientName: MutableState<String>, value: String) {
        openPatientName.value = value
    }

    fun getEditArticleId(editArticleId: MutableState<String?>): String? = editArticleId.value

    /**
     * Null is the value that asks the editor to add a new article rather than edit one.
     */
    fun setEditArticleId(editArticleId: MutableState<String?>, value: String?) {
        editArticleId.value = value
    }

    fun getEditProductId(editProductId: MutableState<String?>): String? = editProductId.value

    fun setEditProductId(editProductId: MutableState<String?>, value: String?) {
        editProductId.value = value
    }

    fun getOpenOrderId(openOrderId: MutableState<String?>): String? = openOrderId.value

    fun setOpenOrderId(openOrderId: MutableState<String?>, value: String?) {
        openOrderId.value = value
    }

    fun getOpenStaffUserId(openStaffUserId: MutableState<String?>): String? = openStaffUserId.value

    fun setOpenStaffUserId(openStaffUserId: MutableState<String?>, value: String?) {
        openStaffUserId.value = value
    }

    fun getUpdate(update: MutableState<AppUpdateInfo?>): AppUpdateInfo? = update.value

    fun getShowUpdateDialog(showUpdateDialog: MutableState<Boolean>): Boolean = showUpdateDialog.value

    fun setShowUpdateDialog(showUpdateDialog: MutableState<Boolean>, value: Boolean) {
        showUpdateDialog.value = value
    }

    /**
     * Null clears any Downloading, Failed or ReadyToInstall state from the update dialog.
     */
    fun getProgress(progress: MutableState<UpdateProgress?>): UpdateProgress? = progress.value

    fun setProgress(progress: MutableState<UpdateProgress?>, value: UpdateProgress?) {
        progress.value = value
    }

    /**
     * While this is true, the dialog ignores dismissal and a second update press.
     */
    fun getBusyUpdate(busyUpdate: MutableState<Boolean>): Boolean = busyUpdate.value

    fun setBusyUpdate(busyUpdate: MutableState<Boolean>, value: Boolean) {
        busyUpdate.value = value
    }

    fun getUpToDate(upToDate: MutableState<Boolean>): Boolean = upToDate.value

    fun setUpToDate(upToDate: MutableState<Boolean>, value: Boolean) {
        upToDate.value = value
    }

    fun getUpdateCheckError(updateCheckError: MutableState<String?>): String? = updateCheckError.value

    fun setUpdateCheckError(updateCheckError: MutableState<String?>, value: String?) {
        updateCheckError.value = value
    }

    fun runUpdateCheck(
        scope: CoroutineScope,
        update: MutableState<AppUpdateInfo?>,
        showUpdateDialog: MutableState<Boolean>,
        upToDate: MutableState<Boolean>,
        updateCheckError: MutableState<String?>,
        manual: Boolean,
    ) {
        // The launch returns immediately, so its results land whenever the check finishes, not
        // before this call returns.
        scope.launch { doUpdateCheck(update, showUpdateDialog, upToDate, updateCheckError, manual) }
    }

    /** Flips the theme and writes it back to the session so the choice outlives the activity. */
    fun toggleTheme(session: StaffSession, darkTheme: MutableState<Boolean>) {
        // The state flips first and the session stores the flipped value. Example: false becomes
        // true, and session.darkTheme is set to true.
        darkTheme.value = !darkTheme.value
        session.darkTheme = darkTheme.value
    }
}

// Status and errors are only reported for checks the user started.
internal suspend fun doUpdateCheck(
    updateInfo: MutableState<AppUpdateInfo?>,
    showUpdate: MutableState<Boolean>,
    updateUpToDate: MutableState<Boolean>,
    updateCheckError: MutableState<String?>,
    isManual: Boolean,
) {
            try {
                val info = AppUpdateChecker.check()
                // A found update always opens the dialog and clears stale status, even on silent
                // checks.
                if (info != null) {
                    updateInfo.value = info
                    showUpdate.value = true
                    updateUpToDate.value = false
                    updateCheckError.value = null
                } else if (isManual) {
                    // lastError is consulted only after a null result. Non-null means the fetch
                    // failed, so the check must not report up to date.
                    val fetchErr = AppUpdateChecker.lastError
                    if (fetchErr != null) {
                        // Example: a manual check with null info and lastError "timeout" shows the
                        // download-failed string followed by ": timeout".
                        updateCheckError.value = fetchErr
                        updateUpToDate.value = false
                    } else {
                        // Clearing the error here keeps the error dialog from showing alongside
                        // the up-to-date dialog.
                        updateCheckError.value = null
                        updateUpToDate.value = true
                    }
                }
            } catch (e: Exception) {
                // A failed silent check leaves every holder unchanged.
                if (isManual) {
                    // Falls back to a fixed key because exception messages can be null.
                    updateCheckError.value = e.message ?: "update_check_failed"
                    updateUpToDate.value = false
                }
            }
}
