/*
 * Builds the staff app's root Compose UI. It keeps navigation, theme, update and popup state as
 * remembered values and hands the same state objects to MainActivityContent, so writes made there
 * are seen here. Effects start the background work: a silent update check, care-alert collection
 * into a popup, startup checks, a timezone push keyed on the signed-in user id, and soft-alert
 * polling keyed on whether the activity is resumed. A lifecycle observer sets that resumed flag
 * and reruns the silent update check on each resume, and back presses walk a fixed table of parent
 * routes up to "home".
 */
package com.solmetro.staff

import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.solmetro.staff.data.AppUpdateInfo
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.data.StaffUser
import com.solmetro.staff.data.UpdateProgress
import com.solmetro.staff.notify.CareAlertUi
import com.solmetro.staff.ui.SehatStaffTheme
import kotlinx.coroutines.launch

class OnCreateContent(
    private val session: StaffSession,
    private val api: StaffApi,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke() {
        // Read from the session only on first composition; later sign-in or sign-out is seen here
        // only when something sets this state.
        val user = remember { mutableStateOf<StaffUser?>(session.user()) }
        // Its number matters only as a key below, where any change rebuilds every screen.
        val langTick = remember { mutableStateOf(0) }
        // Seeded from the saved preference, so the chosen theme carries over between launches.
        val darkTheme = remember { mutableStateOf(session.darkTheme) }
        // Route names here must match the table in navigateBack, or back falls through to "home".
        val route = remember { mutableStateOf("home") }
        val openPatient = remember { mutableStateOf<String?>(null) }
        val openPatientName = remember { mutableStateOf("") }
        val editArticle = remember { mutableStateOf<String?>(null) }
        val editProduct = remember { mutableStateOf<String?>(null) }
        val openOrder = remember { mutableStateOf<String?>(null) }
        val openStaffUser = remember { mutableStateOf<String?>(null) }
        val updateInfo = remember { mutableStateOf<AppUpdateInfo?>(null) }
        val showUpdate = remember { mutableStateOf(false) }
        val updateProgress = remember { mutableStateOf<UpdateProgress?>(null) }
        val updateBusy = remember { mutableStateOf(false) }
        val updateUpToDate = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        val updateCheckError = remember { mutableStateOf<String?>(null) }
        val carePopup = remember { mutableStateOf<CareAlertUi?>(null) }
        // Stays false until the first ON_RESUME arrives from the observer below.
        val appResumed = remember { mutableStateOf(false) }

        // Status and errors are only reported for checks the user started.
        suspend fun doUpdateCheck(manual: Boolean) =
            doUpdateCheck(updateInfo, showUpdate, updateUpToDate, updateCheckError, isManual = manual)

        // Runs once per composition; the first resume also runs a silent check, so a cold start
        // can check more than once.
        LaunchedEffect(Unit) {
            doUpdateCheck(manual = false)
        }

        // The background jobs of the app: care alerts into the popup and the startup update check
        // with the poll token.
        LaunchedEffect(Unit) {
            // Collection runs as a child coroutine, so runStartupChecks starts without waiting for
            // it.
            launch { collectCareAlerts(carePopup) }
            runStartupChecks(activity, session, updateInfo, showUpdate, updateUpToDate, updateCheckError)
        }
        // The timezone push runs for a signed-in start and again after each sign-in, never signed out.
        LaunchedEffect(user.value?.id) { if (user.value != null) timezoneAutoSync(activity, session, api) }
        // Restarts whenever the resumed flag flips, cancelling the previous run; the state object
        // itself is passed so the loop can read the current value.
        LaunchedEffect(appResumed.value) { pollSoftAlertsWhileResumed(appResumed, activity) }

        // A plain wrapper, because the lifecycle callback cannot call the suspend function
        // directly.
        fun runUpdateCheck(manual: Boolean) {
            scope.launch {
                doUpdateCheck(manual)
            }
        }

        val lifecycleOwner = LocalLifecycleOwner.current
        // Keyed on the owner, so a new owner gets its own observer and the old one is removed in
        // onDispose.
        DisposableEffect(lifecycleOwner) {
            val obs = LifecycleEventObserver { _, ev ->
                if (ev == Lifecycle.Event.ON_RESUME) {
                    appResumed.value = true
                    runUpdateCheck(manual = false)
                } else if (ev == Lifecycle.Event.ON_PAUSE) {
                    appResumed.value = false
                }
            }
            lifecycleOwner.lifecycle.addObserver(obs)
            onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
        }

        fun toggleTheme() {
            darkTheme.value = !darkTheme.value
            session.darkTheme = darkTheme.value
        }

        // Returns false when signed out or already at home, otherwise moves one level up. For
        // example, "staff_detail" goes to "staff_users", then "admin", then "home" in three
        // presses. An unknown route goes straight to "home".
        fun navigateBack(): Boolean {
            val loggedIn = user.value != null && session.isSignedIn()
            if (!loggedIn) return false
            when (route.value) {
                "home" -> return false
                "patients", "shop", "admin", "orders", "guidance", "profile" -> route.value = "home"
                "chart" -> route.value = "patients"
                "guidance_edit" -> route.value = "guidance"
                "product_edit" -> route.value = "products"
                "ops_report", "staff_users", "audit" -> route.value = "admin"
                "inventory", "products" -> route.value = "shop"
                "order_detail" -> route.value = "orders"
                "staff_create", "staff_detail" -> route.value = "staff_users"
                else -> route.value = "home"
            }
            return true
        }

        // Enabled only in the cases where navigateBack returns true, so its result can be ignored.
        // At home or when signed out, back goes to the system.
        BackHandler(
            enabled = user.value != null && session.isSignedIn() && route.value != "home",
        ) {
            navigateBack()
        }

        SehatStaffTheme(darkTheme = darkTheme.value) {
            // Keyed on the language and theme so every screen is built again with the new strings
            // and colours.
            key(langTick.value, darkTheme.value) {
                // A new instance is built on each composition within the key, reading the same
                // shared state.
                MainActivityContent(
                    langTick,
                    session,
                    api,
                    activity,
                    scope,
                    user,
                    route,
                    updateInfo,
                    showUpdate,
                    updateUpToDate,
                    updateCheckError,
                    darkTheme,
                    openPatient,
                    openPatientName,
                    editArticle,
                    editProduct,
                    openOrder,
                    openStaffUser,
                    updateProgress,
                    updateBusy,
                ).Content()
            }
            // Drawn over the content whenever a care alert is pending; dismissing or tapping OK
            // only clears it.
            carePopup.value?.let { popup ->
                // Confirm opens the patient's chart when signed in; otherwise it only closes.
                AlertDialog(
                    onDismissRequest = { carePopup.value = null },
                    confirmButton = {
                        TextButton(onClick = {
                            carePopup.value = null
                            if (user.value != null && session.isSignedIn() && popup.patientId != null) {
                                // The patient is set before the route, so the chart screen opens
                                // with its id already filled in. Back from the chart then leads to
                                // "patients".
                                openPatient.value = popup.patientId
                                openPatientName.value = popup.patientName.orEmpty()
                                route.value = "chart"
                            }
                        }) { Text(stringResource(R.string.patient_chart)) }
                    },
                    dismissButton = { TextButton(onClick = { carePopup.value = null }) { Text(stringResource(R.string.ok)) } },
                    title = { Text(popup.title) },
                    text = { Text(popup.body) },
                )
            }
        }
    }
}
