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
import com.solmetro.staff.R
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
class MainActivityOnCreate1_4(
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
     * All navigation and update state lives in the MutableState holders passed to the constructor.
     * Reading them here makes this composable recompose when any of them changes.
     */
    @Composable
    fun Content() {
                    // Reading the tick makes the tree recompose after a language change.
                    MainActivityOnCreate1.getLangTick(langTickState)
                    // Children stack in order, so the banner and the dialogs below are drawn over
                    // the current screen.
                    Box(contentAlignment = Alignment.TopStart) {
                        // Login shows when either the user state is null or the session reports
                        // not signed in. Clearing the user state alone is therefore enough to
                        // return to login, as onSignOut does. In every other branch the user state
                        // is non-null, which the "staff = ...!!" arguments rely on.
                        if (MainActivityOnCreate1.getUser(userState) == null || !session.isSignedIn()) {
                            // On sign-in, the stored language for this email is read and written
                            // back, then applied to the activity. The tick is bumped so strings
                            // resolve in that language. The route is reset to "home" and an update
                            // check runs with its last argument false. The buttons that start a
                            // check on demand pass true.
                            LoginScreen(
                                api = api,
                                session = session,
                                onSignedIn = { u ->
                                    MainActivityOnCreate1.setUser(userState, u)
                                    val code = session.languageForEmail(u.email)
                                    session.setLanguageForEmail(u.email, code)
                                    activity.applyLanguage(code)
                                    langTickState.value++
                                    MainActivityOnCreate1.setRoute(routeState,"home")
                                    MainActivityOnCreate1.runUpdateCheck(scope, updateState, showUpdateDialogState, upToDateState, updateCheckErrorState, false)
                                },
                                onToggleTheme = { MainActivityOnCreate1.toggleTheme(session, darkThemeState) },
                                isDarkTheme = MainActivityOnCreate1.getDarkTheme(darkThemeState),
                                onCheckUpdate = { MainActivityOnCreate1.runUpdateCheck(scope, updateState, showUpdateDialogState, upToDateState, updateCheckErrorState, true) },
                            )
                        } else {
                            // Routes are plain strings compared in order. A branch guarded by "&&
                            // id != null" falls through to the else branch when its id is missing,
                            // so "chart", "order_detail" or "staff_detail" without an id shows
                            // HomeScreen, and so does any unknown route. The "!!" inside those
                            // branches relies on that guard.
                            when {
                                // onOpenPatient stores the id and name before switching to
                                // "chart". The chart branch needs a non-null id to render.
                                MainActivityOnCreate1.getRoute(routeState) == "patients" -> PatientsListScreen(
                                    api = api,
                                    session = session,
                                    staff = MainActivityOnCreate1.getUser(userState)!!,
                                    onBack = { MainActivityOnCreate1.setRoute(routeState,"home") },
                                    onOpenPatient = { id, name ->
                                        MainActivityOnCreate1.setOpenPatientId(openPatientIdState, id)
                                        MainActivityOnCreate1.setOpenPatientName(openPatientNameState, name)
                                        MainActivityOnCreate1.setRoute(routeState,"chart")
                                    },
                                )
                                // The patient id and name are set before the route changes, so
                                // this branch sees them in the same recomposition. Back returns to
                                // the patient list, not home.
                                MainActivityOnCreate1.getRoute(routeState) == "chart" && MainActivityOnCreate1.getOpenPatientId(openPatientIdState) != null -> PatientChartScreen(
                                    api = api,
                                    session = session,
                                    patientId = MainActivityOnCreate1.getOpenPatientId(openPatientIdState)!!,
                                    displayName = MainActivityOnCreate1.getOpenPatientName(openPatientNameState),
                                    onBack = { MainActivityOnCreate1.setRoute(routeState,"patients") },
                                )
                                // onAddArticle clears the edit id before navigating, so an id left
                                // over from an earlier edit does not open the editor on that
                                // article.
                                MainActivityOnCreate1.getRoute(routeState) == "guidance" -> GuidanceListScreen(
                                    api = api,
                                    session = session,
                                    onBack = { MainActivityOnCreate1.setRoute(routeState,"home") },
                                    onAddArticle = {
                                        MainActivityOnCreate1.setEditArticleId(editArticleIdState, null)
                                        MainActivityOnCreate1.setRoute(routeState,"guidance_edit")
                                    },
                                    onEditArticle = { id ->
                                        MainActivityOnCreate1.setEditArticleId(editArticleIdState, id)
                                        MainActivityOnCreate1.setRoute(routeState,"guidance_edit")
                                    },
                                )
                                // A null articleId is what the add path passes. Both Back and
                                // Saved return to the guidance list.
                                MainActivityOnCreate1.getRoute(routeState) == "guidance_edit" -> GuidanceEditScreen(
                                    api = api,
                                    session = session,
                                    articleId = MainActivityOnCreate1.getEditArticleId(editArticleIdState),
                                    onBack = { MainActivityOnCreate1.setRoute(routeState,"guidance") },
                                    onSaved = { MainActivityOnCreate1.setRoute(routeState,"guidance") },
                                )
                                // The shop hub only switches routes. Products and inventory both
                                // lead back to "shop".
                                MainActivityOnCreate1.getRoute(routeState) == "shop" -> ShopHubScreen(
                                    onBack = { MainActivityOnCreate1.setRoute(routeState,"home") },
                                    onOpenProducts = { MainActivityOnCreate1.setRoute(routeState,"products") },
                                    onOpenInventory = { MainActivityOnCreate1.setRoute(routeState,"inventory") },
                                )
                                // onAddProduct clears the product id for the same reason as
                                // articles, so a null id reaches the editor when adding.
                                MainActivityOnCreate1.getRoute(routeState) == "products" -> ProductsListScreen(
                                    api = api,
                                    session = session,
                                    onBack = { MainActivityOnCreate1.setRoute(routeState,"shop") },
                                    onAddProduct = {
                                        MainActivityOnCreate1.setEditProductId(editProductIdState, null)
                                        MainActivityOnCreate1.setRoute(routeState,"product_edit")
                                    },
                                    onEditProduct = { id ->
                                        MainActivityOnCreate1.setEditProductId(editProductIdState, id)
                                        MainActivityOnCreate1.setRoute(routeState,"product_edit")
                                    },
                                )
                                // Back and Saved both return to the product list, not to the shop
                                // hub.
                                MainActivityOnCreate1.getRoute(routeState) == "product_edit" -> ProductEditScreen(
                                    api = api,
                                    session = session,
                                    productId = MainActivityOnCreate1.getEditProductId(editProductIdState),
                                    onBack = { MainActivityOnCreate1.setRoute(routeState,"products") },
                                    onSaved = { MainActivityOnCreate1.setRoute(routeState,"products") },
                                )
                                // Back goes to the shop hub, which is where inventory is opened
                                // from.
                                MainActivityOnCreate1.getRoute(routeState) == "inventory" -> InventoryScreen(
                                    api = api,
                                    session = session,
                                    onBack = { MainActivityOnCreate1.setRoute(routeState,"shop") },
                                )
                                // onOpenOrder sets the order id before the route, matching the
                                // guard on "order_detail".
                                MainActivityOnCreate1.getRoute(routeState) == "orders" -> OrdersListScreen(
                                    api = api,
                                    session = session,
                                    onBack = { MainActivityOnCreate1.setRoute(routeState,"home") },
                                    onOpenOrder = { orderId ->
                                        MainActivityOnCreate1.setOpenOrderId(openOrderIdState, orderId)
                                        MainActivityOnCreate1.setRoute(routeState,"order_detail")
                                    },
                                )
                                // Order detail renders only with a non-null order id. Otherwise
                                // the route falls through to HomeScreen.
                                MainActivityOnCreate1.getRoute(routeState) == "order_detail" && MainActivityOnCreate1.getOpenOrderId(openOrderIdState) != null -> OrderDetailScreen(
                                    api = api,
                                    session = session,
                                    orderId = MainActivityOnCreate1.getOpenOrderId(openOrderIdState)!!,
                                    onBack = { MainActivityOnCreate1.setRoute(routeState,"orders") },
                                )
                                // The admin hub only switches routes. Staff users, audit and ops
                                // report each lead back to "admin".
                                MainActivityOnCreate1.getRoute(routeState) == "admin" -> AdminHubScreen(
                                    onBack = { MainActivityOnCreate1.setRoute(routeState,"home") },
                                    onOpenStaffUsers = { MainActivityOnCreate1.setRoute(routeState,"staff_users") },
                                    onOpenAudit = { MainActivityOnCreate1.setRoute(routeState,"audit") },
                                    onOpenOpsReport = { MainActivityOnCreate1.setRoute(routeState,"ops_report") },
                                )
                                // The list is reached from the admin hub, and Back returns there.
                                MainActivityOnCreate1.getRoute(routeState) == "staff_users" -> StaffUsersListScreen(
                                    api = api,
                                    session = session,
                                    onBack = { MainActivityOnCreate1.setRoute(routeState,"admin") },
                                    onAddUser = { MainActivityOnCreate1.setRoute(routeState,"staff_create") },
                                    onOpenStaffUser = { id ->
                                        MainActivityOnCreate1.setOpenStaffUserId(openStaffUserIdState, id)
                                        MainActivityOnCreate1.setRoute(routeState,"staff_detail")
                                    },
                                )
                                // After creation the new user's id is stored and the detail screen
                                // opens directly. Back from that detail leads to the staff list,
                                // not to the create form.
                                MainActivityOnCreate1.getRoute(routeState) == "staff_create" -> StaffUserCreateScreen(
                                    api = api,
                                    session = session,
                                    onBack = { MainActivityOnCreate1.setRoute(routeState,"staff_users") },
                                    onCreated = { id ->
                                        MainActivityOnCreate1.setOpenStaffUserId(openStaffUserIdState, id)
                                        MainActivityOnCreate1.setRoute(routeState,"staff_detail")
                                    },
                                )
                                // Detail renders only with a non-null staff user id. Both Back and
                                // Updated return to the list.
                                MainActivityOnCreate1.getRoute(routeState) == "staff_detail" && MainActivityOnCreate1.getOpenStaffUserId(openStaffUserIdState) != null -> StaffUserDetailScreen(
                                    api = api,
                                    session = session,
                                    staffId = MainActivityOnCreate1.getOpenStaffUserId(openStaffUserIdState)!!,
                                    onBack = { MainActivityOnCreate1.setRoute(routeState,"staff_users") },
                                    onUpdated = { MainActivityOnCreate1.setRoute(routeState,"staff_users") },
                                )
                                // Back returns to the admin hub.
                                MainActivityOnCreate1.getRoute(routeState) == "audit" -> AuditLogScreen(
                                    api = api,
                                    session = session,
                                    onBack = { MainActivityOnCreate1.setRoute(routeState,"admin") },
                                )
                                // Back returns to the admin hub.
                                MainActivityOnCreate1.getRoute(routeState) == "ops_report" -> OpsReportScreen(
                                    api = api,
                                    session = session,
                                    onBack = { MainActivityOnCreate1.setRoute(routeState,"admin") },
                                )
                                // A language change applies the code to the activity and bumps the
                                // tick so this tree recomposes with the new strings. On sign-out
                                // the route is set to "home" as well as clearing the user, so the
                                // next sign-in does not land back on the profile.
                                MainActivityOnCreate1.getRoute(routeState) == "profile" -> StaffProfileScreen(
                                    session = session,
                                    staff = MainActivityOnCreate1.getUser(userState)!!,
                                    isDarkTheme = MainActivityOnCreate1.getDarkTheme(darkThemeState),
                                    onLanguageChanged = { code ->
                                        activity.applyLanguage(code)
                                        MainActivityOnCreate1.setLangTick(langTickState, MainActivityOnCreate1.getLangTick(langTickState) + 1)
                                    },
                                    onToggleTheme = { MainActivityOnCreate1.toggleTheme(session, darkThemeState) },
                                    onCheckUpdate = { MainActivityOnCreate1.runUpdateCheck(scope, updateState, showUpdateDialogState, upToDateState, updateCheckErrorState, true) },
                                    onBack = { MainActivityOnCreate1.setRoute(routeState,"home") },
                                    onSignOut = {
                                        MainActivityOnCreate1.setUser(userState, null)
                                        MainActivityOnCreate1.setRoute(routeState,"home")
                                    },
                                )
                                else -> HomeScreen(
                                    api = api,
                                    session = session,
                                    staff = MainActivityOnCreate1.getUser(userState)!!,
                                    onOpenPatients = { MainActivityOnCreate1.setRoute(routeState,"patients") },
                                    onOpenGuidance = { MainActivityOnCreate1.setRoute(routeState,"guidance") },
                                    onOpenShop = { MainActivityOnCreate1.setRoute(routeState,"shop") },
                                    onOpenOrders = { MainActivityOnCreate1.setRoute(routeState,"orders") },
                                    onOpenAdmin = { MainActivityOnCreate1.setRoute(routeState,"admin") },
                                    onOpenProfile = { MainActivityOnCreate1.setRoute(routeState,"profile") },
                                    onToggleTheme = { MainActivityOnCreate1.toggleTheme(session, darkThemeState) },
                                    isDarkTheme = MainActivityOnCreate1.getDarkTheme(darkThemeState),
                                )
                            }
                        }

                        // The banner is drawn after the screen inside the Box, so it sits on top
                        // of whatever route is shown, including login. It appears whenever update
                        // info is non-null. Tapping it reopens the update dialog even after the
                        // dialog was dismissed. Example: versionCode 42 appends " (v42)".
                        MainActivityOnCreate1.getUpdate(updateState)?.let { info ->
                            Text(
                                stringResource(R.string.update_banner) + " (v${info.versionCode})",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(12.dp)
                                    .background(StaffColors.green, RoundedCornerShape(12.dp))
                                    .clickable { MainActivityOnCreate1.setShowUpdateDialog(showUpdateDialogState,true) }
                                    .padding(horizontal = 14.dp, vertical = 10.dp),
                                color = StaffColors.onPrimary,
                            )
                        }

                        if (MainActivityOnCreate1.getShowUpdateDialog(showUpdateDialogState)) {
                            // The dialog needs both the show flag and non-null update info. A true
                            // flag with null info renders nothing.
                            MainActivityOnCreate1.getUpdate(updateState)?.let { info ->
                                UpdateDialog(
                                    info = info,
                                    progress = MainActivityOnCreate1.getProgress(progressState),
                                    busy = MainActivityOnCreate1.getBusyUpdate(busyUpdateState),
                                    onDismiss = {
                                        if (!MainActivityOnCreate1.getBusyUpdate(busyUpdateState)) {
                                            // Dismissal is ignored while a download runs, so the
                                            // dialog stays open until the download finishes or
                                            // fails.
                                            MainActivityOnCreate1.setShowUpdateDialog(showUpdateDialogState,false)
                                            // Clearing progress on dismiss means that reopening
                                            // from the banner starts without a stale Failed or
                                            // ReadyToInstall state.
                                            MainActivityOnCreate1.setProgress(progressState, null)
                                        }
                                    },
                                    onUpdate = {
                                        if (MainActivityOnCreate1.getBusyUpdate(busyUpdateState)) return@UpdateDialog
                                        if (InAppUpdater.needsInstallPermission(activity)) {
                                            // Failed is reused to show the install-permission
                                            // prompt inside the dialog. Busy is never set on this
                                            // path, so the user can press update again after
                                            // granting the permission in settings.
                                            MainActivityOnCreate1.setProgress(
                                                progressState,
                                                UpdateProgress.Failed(
                                                    activity.getString(R.string.update_allow_installs),
                                                ),
                                            )
                                            InAppUpdater.openUnknownSourcesSettings(activity)
                                            return@UpdateDialog
                                        }
                                        MainActivityOnCreate1.setBusyUpdate(busyUpdateState,true)
                                        MainActivityOnCreate1.setProgress(progressState, UpdateProgress.Downloading(0))
                                        scope.launch {
                                            // The busy flag and the Downloading(0) progress are
                                            // set before the coroutine starts, so a second press
                                            // returns early. Busy is cleared on both outcomes. On
                                            // success it is cleared before installApk, so the
                                            // dialog can be dismissed once the installer takes
                                            // over. A failure with no exception message falls back
                                            // to the generic download-failed string.
                                            InAppUpdater.downloadApk(activity, info).fold(
                                                onSuccess = { apk ->
                                                    MainActivityOnCreate1.setProgress(progressState, UpdateProgress.ReadyToInstall)
                                                    MainActivityOnCreate1.setBusyUpdate(busyUpdateState,false)
                                                    InAppUpdater.installApk(activity, apk)
                                                },
                                                onFailure = { e ->
                                                    MainActivityOnCreate1.setBusyUpdate(busyUpdateState,false)
                                                    MainActivityOnCreate1.setProgress(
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

                        // Shown while the up-to-date flag is true. OK and outside dismissal both
                        // clear it.
                        if (MainActivityOnCreate1.getUpToDate(upToDateState)) {
                            AlertDialog(
                                onDismissRequest = { MainActivityOnCreate1.setUpToDate(upToDateState,false) },
                                confirmButton = { TextButton(onClick = { MainActivityOnCreate1.setUpToDate(upToDateState,false) }) { Text(
                                    stringResource(R.string.ok),
                                ) } },
                                title = { Text(stringResource(R.string.update_check)) },
                                text = { Text(stringResource(R.string.update_up_to_date)) },
                            )
                        }

                        // Shown while an error string is set. The message is the download-failed
                        // string followed by ": " and the error. Clearing it to null hides the
                        // dialog.
                        MainActivityOnCreate1.getUpdateCheckError(updateCheckErrorState)?.let { err ->
                            AlertDialog(
                                onDismissRequest = { MainActivityOnCreate1.setUpdateCheckError(updateCheckErrorState,null) },
                                confirmButton = { TextButton(onClick = { MainActivityOnCreate1.setUpdateCheckError(updateCheckErrorState,null) }) { Text(
                                    stringResource(R.string.ok),
                                ) } },
                                title = { Text(stringResource(R.string.update_check)) },
                                text = { Text(stringResource(R.string.update_download_failed) + ": " + err) },
                            )
                        }
                    }
    }
}
