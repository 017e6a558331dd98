/*
 * Renders the signed-in staff app as a single Compose tree that picks one screen from a string
 * route and draws the update banner and dialogs on top of it. Every piece of UI state lives in
 * MutableState holders passed to the constructor, and each read or write goes through
 * MainActivityContentState helpers, so a screen callback changes a holder and Compose recomposes
 * to the new screen. The update flow spans several holders: the update info shows the banner, a
 * flag opens the dialog, and progress and busy track one download and install. Separate holders
 * drive the up-to-date and check-error dialogs.
 */
package com.solmetro.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.solmetro.staff.data.AppUpdateInfo
import com.solmetro.staff.data.InAppUpdater
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.data.StaffUser
import com.solmetro.staff.data.UpdateProgress
import com.solmetro.staff.ui.AdminHubScreen
import com.solmetro.staff.ui.AuditLogScreen
import com.solmetro.staff.ui.GuidanceEditScreen
import com.solmetro.staff.ui.GuidanceListScreen
import com.solmetro.staff.ui.HomeScreen
import com.solmetro.staff.ui.InventoryScreen
import com.solmetro.staff.ui.LoginScreen
import com.solmetro.staff.ui.OpsReportScreen
import com.solmetro.staff.ui.OrderDetailScreen
import com.solmetro.staff.ui.OrdersListScreen
import com.solmetro.staff.ui.PatientChartScreen
import com.solmetro.staff.ui.PatientsListScreen
import com.solmetro.staff.ui.ProductEditScreen
import com.solmetro.staff.ui.ProductsListScreen
import com.solmetro.staff.ui.ShopHubScreen
import com.solmetro.staff.ui.StaffColors
import com.solmetro.staff.ui.StaffProfileScreen
import com.solmetro.staff.ui.StaffUserCreateScreen
import com.solmetro.staff.ui.StaffUserDetailScreen
import com.solmetro.staff.ui.StaffUsersListScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Root content of the activity: routes between screens and shows the update banner and dialogs. */
class MainActivityContent(
    private val langTickState: MutableState<Int>,
    private val session: StaffSession,
    private val api: StaffApi,
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val userState: MutableState<StaffUser?>,
    private val routeState: MutableState<String>,
    private val updateState: MutableState<AppUpdateInfo?>,
    private val showUpdateDialogState: MutableState<Boolean>,
    private val upToDateState: MutableState<Boolean>,
    private val updateCheckErrorState: MutableState<String?>,
    private val darkThemeState: MutableState<Boolean>,
    private val openPatientIdState: MutableState<String?>,
    private val openPatientNameState: MutableState<String>,
    private val editArticleIdState: MutableState<String?>,
    private val editProductIdState: MutableState<String?>,
    private val openOrderIdState: MutableState<String?>,
    private val openStaffUserIdState: MutableState<String?>,
    private val progressState: MutableState<UpdateProgress?>,
    private val busyUpdateState: MutableState<Boolean>,
) {
    /**
     * Composes the whole UI on every recomposition. The outer Box first shows either the login
     * screen or the routed screen, then stacks the update banner, the update dialog, the
     * up-to-date dialog and the error dialog after it. Each later child draws over the earlier
     * ones. Every navigation step is a callback that writes routeState, and sometimes an id
     * holder, so screens never navigate directly and only this method maps route strings to
     * screens.
     */
    @Composable
    fun Content() {
                    // Reading the tick makes the tree recompose after a language change.
                    MainActivityContentState.getLangTick(langTickState)
                    // TopStart alignment pins the update banner, which is drawn after the screen,
                    // to the top edge over whatever screen is showing.
                    Box(contentAlignment = Alignment.TopStart) {
                        // The login screen shows when no user is held or the session reports not
                        // signed in, so either condition alone is enough. Clearing userState on
                        // sign-out therefore brings back the login screen without touching the
                        // route logic below.
                        if (MainActivityContentState.getUser(userState) == null || !session.isSignedIn()) {
                            // On sign-in the user is stored first, then the language code found
                            // for that email is written back under the same email and applied to
                            // the activity. langTickState is bumped so the tree redraws in that
                            // language. The route resets to home, and an update check runs with
                            // false as its last argument, where the login and profile update
                            // buttons pass true.
                            LoginScreen(
                                api = api,
                                session = session,
                                onSignedIn = { u ->
                                    MainActivityContentState.setUser(userState, u)
                                    val code = session.languageForEmail(u.email)
                                    session.setLanguageForEmail(u.email, code)
                                    activity.applyLanguage(code)
                                    langTickState.value++
                                    MainActivityContentState.setRoute(routeState,"home")
                                    MainActivityContentState.runUpdateCheck(scope, updateState, showUpdateDialogState, upToDateState, updateCheckErrorState, false)
                                },
                                onToggleTheme = { MainActivityContentState.toggleTheme(session, darkThemeState) },
                                isDarkTheme = MainActivityContentState.getDarkTheme(darkThemeState),
                                onCheckUpdate = { MainActivityContentState.runUpdateCheck(scope, updateState, showUpdateDialogState, upToDateState, updateCheckErrorState, true) },
                            )
                        } else {
                            // The first matching branch wins. Routes that need an id (chart,
                            // order_detail, staff_detail) also require that id to be non-null. If
                            // it is null, or the route is "home" or any unknown string, control
                            // falls through to HomeScreen. The user `!!` calls below depend on the
                            // outer sign-in check having passed.
                            when {
                                // Opening a patient stores both its id and display name before
                                // switching to "chart", because the chart branch reads them from
                                // those holders rather than from the route string.
                                MainActivityContentState.getRoute(routeState) == "patients" -> PatientsListScreen(
                                    api = api,
                                    session = session,
                                    staff = MainActivityContentState.getUser(userState)!!,
                                    onBack = { MainActivityContentState.setRoute(routeState,"home") },
                                    onOpenPatient = { id, name ->
                                        MainActivityContentState.setOpenPatientId(openPatientIdState, id)
                                        MainActivityContentState.setOpenPatientName(openPatientNameState, name)
                                        MainActivityContentState.setRoute(routeState,"chart")
                                    },
                                )
                                // Back from the chart goes to the patient list, not home. The id
                                // holder keeps its value after leaving, so returning to "chart"
                                // later would show the last opened patient.
                                MainActivityContentState.getRoute(routeState) == "chart" && MainActivityContentState.getOpenPatientId(openPatientIdState) != null -> PatientChartScreen(
                                    api = api,
                                    session = session,
                                    patientId = MainActivityContentState.getOpenPatientId(openPatientIdState)!!,
                                    displayName = MainActivityContentState.getOpenPatientName(openPatientNameState),
                                    onBack = { MainActivityContentState.setRoute(routeState,"patients") },
                                )
                                // Adding and editing an article both go to "guidance_edit". Adding
                                // writes null as the article id and editing writes the chosen id,
                                // so the edit screen decides between new and existing from that
                                // single holder. For example, tapping add after editing article
                                // "a1" resets the id to null first.
                                MainActivityContentState.getRoute(routeState) == "guidance" -> GuidanceListScreen(
                                    api = api,
                                    session = session,
                                    onBack = { MainActivityContentState.setRoute(routeState,"home") },
                                    onAddArticle = {
                                        MainActivityContentState.setEditArticleId(editArticleIdState, null)
                                        MainActivityContentState.setRoute(routeState,"guidance_edit")
                                    },
                                    onEditArticle = { id ->
                                        MainActivityContentState.setEditArticleId(editArticleIdState, id)
                                        MainActivityContentState.setRoute(routeState,"guidance_edit")
                                    },
                                )
                                // articleId may be null here, which the add path sets on purpose.
                                // Both back and a successful save return to the guidance list.
                                MainActivityContentState.getRoute(routeState) == "guidance_edit" -> GuidanceEditScreen(
                                    api = api,
                                    session = session,
                                    articleId = MainActivityContentState.getEditArticleId(editArticleIdState),
                                    onBack = { MainActivityContentState.setRoute(routeState,"guidance") },
                                    onSaved = { MainActivityContentState.setRoute(routeState,"guidance") },
                                )
                                // The shop hub has no data of its own. It only routes to products
                                // or inventory, and both of those come back to "shop".
                                MainActivityContentState.getRoute(routeState) == "shop" -> ShopHubScreen(
                                    onBack = { MainActivityContentState.setRoute(routeState,"home") },
                                    onOpenProducts = { MainActivityContentState.setRoute(routeState,"products") },
                                    onOpenInventory = { MainActivityContentState.setRoute(routeState,"inventory") },
                                )
                                // Same pattern as guidance: a null product id means a new product
                                // and a non-null id means edit. Both paths then switch to
                                // "product_edit".
                                MainActivityContentState.getRoute(routeState) == "products" -> ProductsListScreen(
                                    api = api,
                                    session = session,
                                    onBack = { MainActivityContentState.setRoute(routeState,"shop") },
                                    onAddProduct = {
                                        MainActivityContentState.setEditProductId(editProductIdState, null)
                                        MainActivityContentState.setRoute(routeState,"product_edit")
                                    },
                                    onEditProduct = { id ->
                                        MainActivityContentState.setEditProductId(editProductIdState, id)
                                        MainActivityContentState.setRoute(routeState,"product_edit")
                                    },
                                )
                                // productId is passed through as possibly null. Saving or leaving
                                // returns to the product list.
                                MainActivityContentState.getRoute(routeState) == "product_edit" -> ProductEditScreen(
                                    api = api,
                                    session = session,
                                    productId = MainActivityContentState.getEditProductId(editProductIdState),
                                    onBack = { MainActivityContentState.setRoute(routeState,"products") },
                                    onSaved = { MainActivityContentState.setRoute(routeState,"products") },
                                )
                                // Inventory is a leaf screen whose only way out is back to the
                                // shop hub.
                                MainActivityContentState.getRoute(routeState) == "inventory" -> InventoryScreen(
                                    api = api,
                                    session = session,
                                    onBack = { MainActivityContentState.setRoute(routeState,"shop") },
                                )
                                // Selecting an order stores its id before switching to
                                // "order_detail". That id is what lets the guarded detail branch
                                // match instead of falling through to home.
                                MainActivityContentState.getRoute(routeState) == "orders" -> OrdersListScreen(
                                    api = api,
                                    session = session,
                                    onBack = { MainActivityContentState.setRoute(routeState,"home") },
                                    onOpenOrder = { orderId ->
                                        MainActivityContentState.setOpenOrderId(openOrderIdState, orderId)
                                        MainActivityContentState.setRoute(routeState,"order_detail")
                                    },
                                )
                                // Matches only when an order id is held. Back returns to the order
                                // list, and the id is left in place.
                                MainActivityContentState.getRoute(routeState) == "order_detail" && MainActivityContentState.getOpenOrderId(openOrderIdState) != null -> OrderDetailScreen(
                                    api = api,
                                    session = session,
                                    orderId = MainActivityContentState.getOpenOrderId(openOrderIdState)!!,
                                    onBack = { MainActivityContentState.setRoute(routeState,"orders") },
                                )
                                // The admin hub only routes to staff users, the audit log or the
                                // ops report. Each of those screens returns to "admin".
                                MainActivityContentState.getRoute(routeState) == "admin" -> AdminHubScreen(
                                    onBack = { MainActivityContentState.setRoute(routeState,"home") },
                                    onOpenStaffUsers = { MainActivityContentState.setRoute(routeState,"staff_users") },
                                    onOpenAudit = { MainActivityContentState.setRoute(routeState,"audit") },
                                    onOpenOpsReport = { MainActivityContentState.setRoute(routeState,"ops_report") },
                                )
                                // Opening a staff member stores the id and then routes to detail.
                                // Adding a user goes to the create screen without touching the
                                // stored id.
                                MainActivityContentState.getRoute(routeState) == "staff_users" -> StaffUsersListScreen(
                                    api = api,
                                    session = session,
                                    onBack = { MainActivityContentState.setRoute(routeState,"admin") },
                                    onAddUser = { MainActivityContentState.setRoute(routeState,"staff_create") },
                                    onOpenStaffUser = { id ->
                                        MainActivityContentState.setOpenStaffUserId(openStaffUserIdState, id)
                                        MainActivityContentState.setRoute(routeState,"staff_detail")
                                    },
                                )
                                // After a successful create, the returned id becomes the open
                                // staff user, so the flow goes straight to that new user's detail
                                // screen instead of back to the list.
                                MainActivityContentState.getRoute(routeState) == "staff_create" -> StaffUserCreateScreen(
                                    api = api,
                                    session = session,
                                    onBack = { MainActivityContentState.setRoute(routeState,"staff_users") },
                                    onCreated = { id ->
                                        MainActivityContentState.setOpenStaffUserId(openStaffUserIdState, id)
                                        MainActivityContentState.setRoute(routeState,"staff_detail")
                                    },
                                )
                                // Matches only when a staff user id is held. Both back and a
                                // completed update return to the staff list, not to admin.
                                MainActivityContentState.getRoute(routeState) == "staff_detail" && MainActivityContentState.getOpenStaffUserId(openStaffUserIdState) != null -> StaffUserDetailScreen(
                                    api = api,
                                    session = session,
                                    staffId = MainActivityContentState.getOpenStaffUserId(openStaffUserIdState)!!,
                                    onBack = { MainActivityContentState.setRoute(routeState,"staff_users") },
                                    onUpdated = { MainActivityContentState.setRoute(routeState,"staff_users") },
                                )
                                // Read-only audit screen. It only needs api and session, and back
                                // leads to the admin hub.
                                MainActivityContentState.getRoute(routeState) == "audit" -> AuditLogScreen(
                                    api = api,
                                    session = session,
                                    onBack = { MainActivityContentState.setRoute(routeState,"admin") },
                                )
                                // Ops report screen with the same shape as the audit log. It
                                // returns to "admin".
                                MainActivityContentState.getRoute(routeState) == "ops_report" -> OpsReportScreen(
                                    api = api,
                                    session = session,
                                    onBack = { MainActivityContentState.setRoute(routeState,"admin") },
                                )
                                // The profile screen handles language, theme, update checks and
                                // sign-out. A language change applies the code to the activity and
                                // then raises the tick by one, for example from 3 to 4, so the
                                // tree redraws. Sign-out clears the user and resets the route to
                                // home, so the next sign-in lands on the home screen.
                                MainActivityContentState.getRoute(routeState) == "profile" -> StaffProfileScreen(
                                    session = session,
                                    staff = MainActivityContentState.getUser(userState)!!,
                                    isDarkTheme = MainActivityContentState.getDarkTheme(darkThemeState),
                                    onLanguageChanged = { code ->
                                        activity.applyLanguage(code)
                                        MainActivityContentState.setLangTick(langTickState, MainActivityContentState.getLangTick(langTickState) + 1)
                                    },
                                    onToggleTheme = { MainActivityContentState.toggleTheme(session, darkThemeState) },
                                    onCheckUpdate = { MainActivityContentState.runUpdateCheck(scope, updateState, showUpdateDialogState, upToDateState, updateCheckErrorState, true) },
                                    onBack = { MainActivityContentState.setRoute(routeState,"home") },
                                    onSignOut = {
                                        MainActivityContentState.setUser(userState, null)
                                        MainActivityContentState.setRoute(routeState,"home")
                                    },
                                )
                                else -> HomeScreen(
                                    api = api,
                                    session = session,
                                    staff = MainActivityContentState.getUser(userState)!!,
                                    onOpenPatients = { MainActivityContentState.setRoute(routeState,"patients") },
                                    onOpenGuidance = { MainActivityContentState.setRoute(routeState,"guidance") },
                                    onOpenShop = { MainActivityContentState.setRoute(routeState,"shop") },
                                    onOpenOrders = { MainActivityContentState.setRoute(routeState,"orders") },
                                    onOpenAdmin = { MainActivityContentState.setRoute(routeState,"admin") },
                                    onOpenProfile = { MainActivityContentState.setRoute(routeState,"profile") },
                                    onToggleTheme = { MainActivityContentState.toggleTheme(session, darkThemeState) },
                                    isDarkTheme = MainActivityContentState.getDarkTheme(darkThemeState),
                                )
                            }
                        }

                        // The banner shows whenever update info is present, whether or not the
                        // dialog is open. Modifier order matters here: the first 12dp padding is
                        // an outer margin outside the green rounded background, and the click area
                        // and inner 14/10dp padding sit inside it. Tapping the banner only sets
                        // the dialog flag.
                        MainActivityContentState.getUpdate(updateState)?.let { info ->
                            Text(
                                stringResource(R.string.update_banner) + " (v${info.versionCode})",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(12.dp)
                                    .background(StaffColors.green, RoundedCornerShape(12.dp))
                                    .clickable { MainActivityContentState.setShowUpdateDialog(showUpdateDialogState,true) }
                                    .padding(horizontal = 14.dp, vertical = 10.dp),
                                color = StaffColors.onPrimary,
                            )
                        }

                        // The dialog flag alone is not enough to show the dialog; update info must
                        // also be non-null. A flag left true with no info shows nothing until info
                        // arrives.
                        if (MainActivityContentState.getShowUpdateDialog(showUpdateDialogState)) {
                            // info comes from the same holder that drives the banner, so the
                            // dialog always describes the version the banner advertised.
                            MainActivityContentState.getUpdate(updateState)?.let { info ->
                                UpdateDialog(
                                    info = info,
                                    progress = MainActivityContentState.getProgress(progressState),
                                    busy = MainActivityContentState.getBusyUpdate(busyUpdateState),
                                    onDismiss = {
                                        if (!MainActivityContentState.getBusyUpdate(busyUpdateState)) {
                                            // Dismissal is ignored while a download is busy, so
                                            // the dialog cannot be closed mid-download. When it is
                                            // allowed, the flag goes false first.
                                            MainActivityContentState.setShowUpdateDialog(showUpdateDialogState,false)
                                            // Progress is cleared so that reopening the dialog
                                            // starts with no stale Failed or ReadyToInstall state
                                            // from an earlier attempt.
                                            MainActivityContentState.setProgress(progressState, null)
                                        }
                                    },
                                    onUpdate = {
                                        if (MainActivityContentState.getBusyUpdate(busyUpdateState)) return@UpdateDialog
                                        if (InAppUpdater.needsInstallPermission(activity)) {
                                            // Without install permission, the dialog shows a
                                            // Failed message asking the user to allow installs.
                                            // Busy is not set, so the user can tap update again
                                            // after granting permission in settings.
                                            MainActivityContentState.setProgress(
                                                progressState,
                                                UpdateProgress.Failed(
                                                    activity.getString(R.string.update_allow_installs),
                                                ),
                                            )
                                            // Sends the user to the system settings for installing
                                            // from unknown sources. Control then returns without
                                            // downloading anything.
                                            InAppUpdater.openUnknownSourcesSettings(activity)
                                            // From here on, busy blocks a second tap and progress
                                            // starts at Downloading(0) before the coroutine
                                            // begins. This ordering means a fast double tap finds
                                            // busy already true.
                                            return@UpdateDialog
                                        }
                                        MainActivityContentState.setBusyUpdate(busyUpdateState,true)
                                        MainActivityContentState.setProgress(progressState, UpdateProgress.Downloading(0))
                                        scope.launch {
                                            // downloadApk returns a Kotlin Result, and fold
                                            // handles both outcomes. On success, progress becomes
                                            // ReadyToInstall and busy is cleared before installApk
                                            // runs, so the dialog can be dismissed once the
                                            // installer takes over. On failure, busy is cleared
                                            // and the exception message is shown, or a fallback
                                            // string when the message is null.
                                            InAppUpdater.downloadApk(activity, info).fold(
                                                onSuccess = { apk ->
                                                    MainActivityContentState.setProgress(progressState, UpdateProgress.ReadyToInstall)
                                                    MainActivityContentState.setBusyUpdate(busyUpdateState,false)
                                                    InAppUpdater.installApk(activity, apk)
                                                },
                                                onFailure = { e ->
                                                    MainActivityContentState.setBusyUpdate(busyUpdateState,false)
                                                    MainActivityContentState.setProgress(
                                                        progressState,
                                                        UpdateProgress.Failed(
                                                            e.message ?: activity.getString(R.string.update_download_failed),
                                                        ),
                                                    )
                                                },
                                            )
                                        }
                                    },
                                )
                            }
                        }

                        // Shown while the up-to-date flag is true. Both dismissing and pressing OK
                        // set it back to false, which removes the dialog on the next
                        // recomposition.
                        if (MainActivityContentState.getUpToDate(upToDateState)) {
                            // Uses the standard Material3 AlertDialog. Only a confirm button is
                            // given, since there is nothing for the user to choose.
                            AlertDialog(
                                onDismissRequest = { MainActivityContentState.setUpToDate(upToDateState,false) },
                                confirmButton = { TextButton(onClick = { MainActivityContentState.setUpToDate(upToDateState,false) }) { Text(
                                    stringResource(R.string.ok),
                                ) } },
                                title = { Text(stringResource(R.string.update_check)) },
                                text = { Text(stringResource(R.string.update_up_to_date)) },
                            )
                        }

                        // Shown while an error string is held. Dismissing or pressing OK writes
                        // null, which hides it. The body is the download-failed text, then ": ",
                        // then the raw error, for example "<download failed text>: timeout".
                        MainActivityContentState.getUpdateCheckError(updateCheckErrorState)?.let { err ->
                            AlertDialog(
                                onDismissRequest = { MainActivityContentState.setUpdateCheckError(updateCheckErrorState,null) },
                                confirmButton = { TextButton(onClick = { MainActivityContentState.setUpdateCheckError(updateCheckErrorState,null) }) { Text(
                                    stringResource(R.string.ok),
                                ) } },
                                title = { Text(stringResource(R.string.update_check)) },
                                text = { Text(stringResource(R.string.update_download_failed) + ": " + err) },
                            )
                        }
                    }
    }
}
