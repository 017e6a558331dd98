package com.solmetro.staff

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.solmetro.staff.data.AppUpdateChecker
import com.solmetro.staff.data.AppUpdateInfo
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.data.StaffUser
import com.solmetro.staff.data.UpdateProgress
import com.solmetro.staff.ui.SehatStaffTheme
import kotlinx.coroutines.launch

class OnCreateContent(
    private val session: StaffSession,
    private val api: StaffApi,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke() {
        // Read from the session only once. Later sign-in or sign-out changes must be written to
        // this state.
        val user = remember { mutableStateOf<StaffUser?>(session.user()) }
        val langTick = remember { mutableStateOf(0) }
        val darkTheme = remember { mutableStateOf(session.darkTheme) }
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

        // Status and errors are only reported for checks the user started.
        suspend fun doUpdateCheck(manual: Boolean) {
            try {
                val info = AppUpdateChecker.check()
                // A found update always opens the dialog and clears stale status, even on silent
                // checks.
                if (info != null) {
                    updateInfo.value = info
                    showUpdate.value = true
                    updateUpToDate.value = false
                    updateCheckError.value = null
                } else if (manual) {
                    val fetchErr = AppUpdateChecker.lastError
                    if (fetchErr != null) {
                        updateCheckError.value = fetchErr
                        updateUpToDate.value = false
                    } else {
                        updateCheckError.value = null
                        updateUpToDate.value = true
                    }
                }
            } catch (e: Exception) {
                if (manual) {
                    // Falls back to a fixed key because exception messages can be null.
                    updateCheckError.value = e.message ?: "update_check_failed"
                    updateUpToDate.value = false
                }
            }
        }

        // Runs once on first composition. The resume observer below also gets ON_RESUME when it is
        // added to an already resumed lifecycle, so two silent checks can run at startup.
        LaunchedEffect(Unit) {
            doUpdateCheck(manual = false)
        }

        fun runUpdateCheck(manual: Boolean) {
            scope.launch {
                doUpdateCheck(manual)
            }
        }

        val lifecycleOwner = LocalLifecycleOwner.current
        // Keyed on the owner so the observer moves if the owner changes. Removing it on dispose
        // stops duplicate observers piling up.
        DisposableEffect(lifecycleOwner) {
            val obs = LifecycleEventObserver { _, ev ->
                if (ev == Lifecycle.Event.ON_RESUME) {
                    runUpdateCheck(manual = false)
                }
            }
            lifecycleOwner.lifecycle.addObserver(obs)
            onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
        }

        fun toggleTheme() {
            darkTheme.value = !darkTheme.value
            // Written back to the session so the choice outlives this composition.
            session.darkTheme = darkTheme.value
        }

        // Returns false when back was not consumed: signed out, or already on "home". Each route
        // maps to its parent screen, so "product_edit" takes two presses to reach "shop". Unknown
        // routes fall back to "home".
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

        // Mirrors navigateBack's own checks, so on "home" or when signed out the system back goes
        // to the activity instead.
        BackHandler(
            enabled = user.value != null && session.isSignedIn() && route.value != "home",
        ) {
            navigateBack()
        }

        SehatStaffTheme(darkTheme = darkTheme.value) {
            StaffAppContent(
                langTick = langTick,
                session = session,
                api = api,
                activity = activity,
                scope = scope,
                user = user,
                route = route,
                updateInfo = updateInfo,
                showUpdate = showUpdate,
                updateUpToDate = updateUpToDate,
                updateCheckError = updateCheckError,
                darkTheme = darkTheme,
                openPatient = openPatient,
                openPatientName = openPatientName,
                editArticle = editArticle,
                editProduct = editProduct,
                openOrder = openOrder,
                openStaffUser = openStaffUser,
                updateProgress = updateProgress,
                updateBusy = updateBusy,
            )
        }
    }
}
