/*
 * Builds the root state of the staff app and connects it to lifecycle events. An update check runs
 * once when the composition starts, and again on each resume together with an alert poll and a
 * data sync. Care alerts arrive through SoftAlertPoll.popups and are shown in a dialog whose
 * confirm action opens the patient's chart. Route strings drive the back handler, and
 * MainActivityContent receives every state holder inside the chosen theme.
 */
package com.solmetro.staff

import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.solmetro.staff.data.AppUpdateChecker
import com.solmetro.staff.data.AppUpdateInfo
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.data.UpdateProgress
import com.solmetro.staff.notify.CareAlertUi
import com.solmetro.staff.notify.SoftAlertPoll
import com.solmetro.staff.ui.SehatStaffTheme
import kotlinx.coroutines.launch

/**
 * Holds the session, activity and API used by the update checks, alert handling and sync started
 * from Content.
 */
internal class MainActivityOnCreate1(
    private val session: StaffSession,
    private val activity: MainActivity,
    private val api: StaffApi,
) {
    @Composable
    fun Content() {
        // Kept as state objects rather than delegates because they are passed to
        // MainActivityContent, whose screens and dialogs change them.
        val user = remember { mutableStateOf(session.user()) }
        val langTick = remember { mutableStateOf(0) }
        val darkTheme = remember { mutableStateOf(session.darkTheme) }
        // Navigation starts at "home", the route where navigateBack reports that there is nowhere
        // to go back to.
        val route = remember { mutableStateOf("home") }
        val selectedPatientId = remember { mutableStateOf<String?>(null) }
        val selectedPatientName = remember { mutableStateOf("") }
        val editorArticleId = remember { mutableStateOf<String?>(null) }
        val editorProductId = remember { mutableStateOf<String?>(null) }
        val selectedOrderId = remember { mutableStateOf<String?>(null) }
        val selectedStaffUserId = remember { mutableStateOf<String?>(null) }
        // pendingUpdate and showUpdateDialog are set together when a check returns an update;
        // updateProgress and installingUpdate are only passed on from here.
        val pendingUpdate = remember { mutableStateOf<AppUpdateInfo?>(null) }
        val showUpdateDialog = remember { mutableStateOf(false) }
        val updateProgress = remember { mutableStateOf<UpdateProgress?>(null) }
        val installingUpdate = remember { mutableStateOf(false) }
        // Set only by a manual check that found no newer version.
        val updateCheckedUpToDate = remember { mutableStateOf(false) }
        // Coroutines launched from this scope are cancelled when Content leaves the composition,
        // including update checks and syncs started from lifecycle callbacks.
        val scope = rememberCoroutineScope()
        val updateCheckError = remember { mutableStateOf<String?>(null) }
        // These are plain delegates, unlike the holders above, because only this function reads
        // and writes them.
        var carePopup by remember { mutableStateOf<CareAlertUi?>(null) }
        var appForeground by remember { mutableStateOf(true) }

        // Errors and the up-to-date flag are only reported for manual checks.
        suspend fun checkForUpdate(manual: Boolean) {
            // Automatic checks swallow exceptions and leave all state unchanged.
            try {
                val update = AppUpdateChecker.check(manual)
                if (update != null) {
                    pendingUpdate.value = update
                    showUpdateDialog.value = true
                    // A found update clears the result of any earlier manual check, so no stale
                    // message appears beside the update dialog.
                    updateCheckedUpToDate.value = false
                    updateCheckError.value = null
                } else if (manual) {
                    // A null result can mean either up to date or a failure recorded by the
                    // checker. If lastError is null, the flag becomes true; if it holds a message,
                    // that message is kept and the flag becomes false.
                    updateCheckError.value = AppUpdateChecker.lastError
                    updateCheckedUpToDate.value = updateCheckError.value == null
                }
            } catch (error: Exception) {
                if (manual) {
                    // Falls back to a fixed key when the exception has no message, so a failed
                    // manual check still leaves a non-null error.
                    updateCheckError.value = error.message ?: "update_check_failed"
                    updateCheckedUpToDate.value = false
                }
            }
        }

        // A non-suspending wrapper, so the lifecycle observer, which cannot suspend, can start a
        // check.
        fun runUpdateCheck(manual: Boolean) {
            scope.launch {
                checkForUpdate(manual = manual)
            }
        }

        // Keyed on Unit, so this check runs once per composition; because the observer below also
        // checks on resume, startup may check twice.
        LaunchedEffect(Unit) { checkForUpdate(manual = false) }

        // Re-check for updates and poll for alerts whenever the app returns to the foreground.
        val lifecycleOwner = LocalLifecycleOwner.current

        // Keyed on the lifecycle owner, so the observer is re-registered if the owner changes and
        // is removed in onDispose once Content leaves.
        DisposableEffect(lifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    appForeground = true
                    runUpdateCheck(manual = false)
                    SoftAlertPoll.pollNow(activity.applicationContext)
                    // The sync runs in the composition scope and is cancelled with it.
                    scope.launch { api.sync(session) }
                } else if (event == Lifecycle.Event.ON_PAUSE) {
                    appForeground = false
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }

        LaunchedEffect(Unit) {
            // Each emitted alert replaces the one on screen, so only the latest popup is visible.
            SoftAlertPoll.popups.collect { carePopup = it }
        }

        // Restarts whenever appForeground flips and passes the new value to AppForegroundTracker.
        LaunchedEffect(appForeground) {
            AppForegroundTracker.setForeground(activity, appForeground)
        }

        // Copied to a local val so the delegated property can be smart-cast to non-null inside the
        // dialog lambdas.
        val popup = carePopup
        if (popup != null) {
            // Any kind whose text begins with MEETING changes the title and confirm button.
            val isMeeting = popup.kind.startsWith("MEETING")
            AlertDialog(
                onDismissRequest = { carePopup = null },
                confirmButton = {
                    CareAlertConfirm(popup, isMeeting) {
                        carePopup = null
                        // The popup closes in every case, but the chart opens only while someone
                        // is signed in.
                        if (user.value != null && session.isSignedIn()) {
                            selectedPatientId.value = popup.patientId
                            selectedPatientName.value = popup.patientName
                            route.value = "chart"
                        }
                    }
                },
                dismissButton = { CareAlertDismiss { carePopup = null } },
                title = { CareAlertTitle(isMeeting) },
                text = { CareAlertText(popup) },
            )
        }

        // Toggles dark/light and persists the choice in the session.
        fun toggleTheme() {
            darkTheme.value = !darkTheme.value
            // Writing the value to the session keeps the choice, since darkTheme is first read
            // from the session.
            session.darkTheme = darkTheme.value
        }

        // Returns false when there is nowhere to go back to.
        fun navigateBack(): Boolean {
            if (user.value == null || !session.isSignedIn()) return false
            // The "home" branch returns before any assignment, so route stays unchanged. Every
            // other route maps to a parent: "staff_detail" goes to "staff_users", then "admin",
            // then "home", after which back returns false. Unknown routes go to "home".
            route.value = when (route.value) {
                "home" -> return false
                "order_detail" -> "orders"
                "patients" -> "home"
                "chart" -> "patients"
                "schedule_chat", "care_chat" -> "chart"
                "shop" -> "home"
                "inventory", "products" -> "shop"
                "product_edit" -> "products"
                "guidance", "profile" -> "home"
                "guidance_edit" -> "guidance"
                "admin" -> "home"
                "staff_users" -> "admin"
                "ops_report" -> "admin"
                "audit" -> "admin"
                "staff_create", "staff_detail" -> "staff_users"
                "orders" -> "home"
                else -> "home"
            }
            return true
        }

        // Enabled under exactly the conditions in which navigateBack returns true, so at home or
        // when signed out the system back action runs instead. The Boolean result is ignored here.
        BackHandler(enabled = user.value != null && session.isSignedIn() && route.value != "home") {
            navigateBack()
        }

        // The theme reads darkTheme here, so any screen that changes the passed holder restyles
        // all content.
        SehatStaffTheme(darkTheme = darkTheme.value) { MainActivityContent(
            langTick = langTick, session = session, api = api, activity = activity,
            scope = scope, user = user, route = route, pendingUpdate = pendingUpdate,
            showUpdateDialog = showUpdateDialog, updateCheckedUpToDate = updateCheckedUpToDate,
            updateCheckError = updateCheckError, darkTheme = darkTheme, selectedPatientId = selectedPatientId,
            selectedPatientName = selectedPatientName, editorArticleId = editorArticleId,
            editorProductId = editorProductId, selectedOrderId = selectedOrderId,
            selectedStaffUserId = selectedStaffUserId, updateProgress = updateProgress,
            installingUpdate = installingUpdate,
        ) }
    }

}
