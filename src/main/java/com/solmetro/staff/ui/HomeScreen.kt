/*
 * Builds the staff home page from one dashboard fetch. The JSONObject returned by opsDashboard is
 * held in ops and read through count to produce KPI cards, a low-stock list and an alerts list,
 * each shown only when its key is present. Alert buttons launch mark-read helpers on a scope tied
 * to the composition and hand them the ops holder itself. Tool cards are gated by staff role
 * through TOOL_ROLES, with a no-access line in place of each tool the role lacks, while the
 * profile card is shown to every role. KpiCard and ToolCard draw the tappable rows for both lists.
 */
package com.solmetro.staff.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmetro.staff.R
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.data.StaffUser
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Which roles reach each tool; a role without the tool sees its role_no_* text instead. */
private val TOOL_ROLES = mapOf(
    "patients" to setOf("ADMIN", "CARE"),
    "guidance" to setOf("ADMIN", "CARE"),
    "shop" to setOf("ADMIN", "SHOP"),
    "orders" to setOf("ADMIN", "SHOP"),
    "admin" to setOf("ADMIN"),
)

/**
 * Fetches once on entry and then renders only from ops.value, so what the page shows changes only
 * when ops is written, either by that fetch or by the alert helpers that receive the holder.
 */
@Composable
fun HomeScreen(
    api: StaffApi,
    session: StaffSession,
    staff: StaffUser,
    onOpenPatients: () -> Unit,
    onOpenGuidance: () -> Unit,
    onOpenShop: () -> Unit,
    onOpenOrders: () -> Unit,
    onOpenAdmin: () -> Unit,
    onOpenProfile: () -> Unit,
    onToggleTheme: () -> Unit,
    isDarkTheme: Boolean,
) {
    // Kept as a MutableState holder rather than a delegated var, so the holder itself can be
    // passed to the alert helpers below.
    val ops = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Tied to this composition, so coroutines launched from the alert buttons are cancelled when
    // HomeScreen leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the dashboard is fetched once per entry into composition. There is no
    // loading flag: until the fetch returns, o is null and every dashboard section is hidden.
    LaunchedEffect(Unit) {
        try {
            ops.value = api.opsDashboard(session.token ?: throw IllegalStateException("no token"))
        } catch (e: Exception) {
            // On failure ops stays null, so the dashboard sections stay hidden and only this
            // message shows, under the welcome line.
            error.value = e.message
        }
    }
    val o = ops.value
    // Returns null when the dashboard has not loaded, when the key is missing, or when its value
    // is JSON null, and otherwise returns the integer. For example, for {"openOrders": 3,
    // "lowStock": null}, count("openOrders") is 3, while count("lowStock") and
    // count("unpaidOrders") are both null.
    fun count(key: String): Int? = o?.takeIf { it.has(key) && !it.isNull(key) }?.optInt(key)

    // listOfNotNull drops each KPI whose count is null, so a dashboard that omits a key simply
    // shows fewer cards. A count above 0 turns on the accent, except for assigned patients, whose
    // accent is always false.
    val kpis = listOfNotNull(
        count("openOrders")?.let {
            KpiItem(stringResource(R.string.queue_open_orders), "$it", stringResource(R.string.queue_open_orders_hint), Icons.AutoMirrored.Outlined.ReceiptLong, it > 0, onOpenOrders)
        },
        count("unpaidOrders")?.let {
            KpiItem(stringResource(R.string.queue_unpaid), "$it", stringResource(R.string.queue_unpaid_hint), Icons.Outlined.Payments, it > 0, onOpenOrders)
        },
        count("lowStock")?.let {
            // This hint takes the count as a format argument, unlike the fixed hints of the other
            // three cards.
            KpiItem(stringResource(R.string.queue_low_stock), "$it", stringResource(R.string.queue_low_stock_count, it), Icons.Outlined.Inventory2, it > 0, onOpenShop)
        },
        count("assignedPatients")?.let {
            KpiItem(stringResource(R.string.queue_assigned), "$it", stringResource(R.string.queue_assigned_hint), Icons.Outlined.People, false, onOpenPatients)
        },
    )
    // Only an explicit 0 picks the empty hint. A null count, meaning the dashboard is not loaded
    // or the key is absent, keeps the normal patients hint.
    val patientsHint = if (count("assignedPatients") == 0) R.string.tool_hint_patients_empty else R.string.tool_hint_patients
    // Each triple holds a TOOL_ROLES key, the card, and the string shown when the role lacks that
    // tool. The keys must match TOOL_ROLES, because getValue below throws for a key the map does
    // not hold.
    val tools = listOf(
        Triple("patients", ToolItem(stringResource(R.string.open_patients), Icons.Outlined.People, stringResource(patientsHint), onOpenPatients), R.string.role_no_patients),
        Triple("guidance", ToolItem(stringResource(R.string.open_guidance), Icons.AutoMirrored.Outlined.MenuBook, stringResource(R.string.tool_hint_guidance), onOpenGuidance), R.string.role_no_guidance),
        Triple("shop", ToolItem(stringResource(R.string.open_shop), Icons.Outlined.Storefront, stringResource(R.string.tool_hint_shop), onOpenShop), R.string.role_no_shop),
        Triple("orders", ToolItem(stringResource(R.string.open_orders), Icons.AutoMirrored.Outlined.ReceiptLong, stringResource(R.string.tool_hint_orders), onOpenOrders), R.string.role_no_orders),
        Triple("admin", ToolItem(stringResource(R.string.open_admin), Icons.Outlined.AdminPanelSettings, stringResource(R.string.tool_hint_admin), onOpenAdmin), R.string.role_no_admin),
    )

    // verticalScroll comes before padding, so the 16dp padding belongs to the scrolled content and
    // moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(StaffColors.surface)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.home_title), color = StaffColors.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.home_brand_line), color = StaffColors.mute, fontSize = 13.sp)
            }
            TextButton(onClick = onToggleTheme) {
                Text(stringResource(if (isDarkTheme) R.string.theme_light else R.string.theme_night), color = StaffColors.greenDark)
            }
        }
        // displayName is shown as it comes, after the localised welcome word and a comma.
        Text("${stringResource(R.string.welcome)}, ${staff.displayName}", color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
        error.value?.let { Text(it, color = StaffColors.red) }

        Spacer(Modifier.height(14.dp))
        Text(stringResource(R.string.ops_title), color = StaffColors.ink, fontWeight = FontWeight.Bold)
        // Checked only once o is loaded, so a role whose dashboard carries none of the four counts
        // gets an explanation instead of a blank section. Nothing shows here while the fetch is
        // pending.
        if (o != null && kpis.isEmpty()) Text(stringResource(R.string.ops_empty_role), color = StaffColors.mute)
        kpis.forEach { KpiCard(it) }
        // The section appears only when lowStockItems is an array. An empty array still shows the
        // title, followed by the none text.
        o?.optJSONArray("lowStockItems")?.let { low ->
            Text(stringResource(R.string.queue_low_stock_detail_title), color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
            if (low.length() == 0) Text(stringResource(R.string.queue_low_stock_none), color = StaffColors.mute)
            for (i in 0 until low.length()) {
                val row = low.getJSONObject(i)
                // Each line reads as "· name (sku): qty / threshold". Missing fields render as an
                // empty string or as 0.
                Text("· ${row.optString("nameEn")} (${row.optString("sku")}): ${row.optInt("qty")} / ${row.optInt("thresholdQty")}", color = StaffColors.mute, fontSize = 13.sp)
            }
        }

        // Unlike the low-stock list, the whole alerts section is hidden when the array is empty.
        val alerts = o?.optJSONArray("alerts")
        if (alerts != null && alerts.length() > 0) {
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The unread number comes from the dashboard's unreadAlerts field, not from
                // counting the rows below whose readAt is null.
                Text("Alerts · ${o.optInt("unreadAlerts")} unread", color = StaffColors.ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The launch returns at once. What the list shows next depends on what the helper
                // writes into the ops holder it receives.
                TextButton(onClick = { scope.launch { markAllAlertsReadAndRefresh(session, api, ops) } }) {
                    Text("Mark all read", color = StaffColors.greenDark)
                }
            }
            for (i in 0 until alerts.length()) {
                val alert = alerts.getJSONObject(i)
                // isNull is true both when readAt is JSON null and when the key is absent, so
                // either case counts as unread and gets the highlight and the button.
                val unread = alert.isNull("readAt")
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .background(if (unread) StaffColors.greenLight else StaffColors.card, RoundedCornerShape(14.dp))
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(alert.optString("title"), color = StaffColors.ink, fontWeight = if (unread) FontWeight.SemiBold else FontWeight.Normal)
                        Text(alert.optString("body"), color = StaffColors.mute, fontSize = 13.sp)
                    }
                    if (unread) {
                        // alert is captured per row, so each button sends its own alert's id.
                        // optString gives an empty id if the key is missing.
                        TextButton(onClick = { scope.launch { markAlertReadAndRefresh(session, api, alert.optString("id"), ops) } }) {
                            Text("Mark read", color = StaffColors.greenDark)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        Text(stringResource(R.string.tools_title), color = StaffColors.ink, fontWeight = FontWeight.Bold)
        // Access requires an exact match of staff.role in the tool's set, so a role found in none
        // of the sets sees all five no-access lines.
        tools.forEach { (key, tool, noAccess) ->
            if (staff.role in TOOL_ROLES.getValue(key)) ToolCard(tool)
            else Text(stringResource(noAccess), color = StaffColors.mute, fontSize = 13.sp, modifier = Modifier.padding(vertical = 4.dp))
        }
        // Outside the role gate, so every role can reach the profile.
        ToolCard(ToolItem(stringResource(R.string.profile_title), Icons.Outlined.Person, stringResource(R.string.tool_hint_profile), onOpenProfile))
    }
}

/**
 * Draws one KPI row. The middle column takes weight 1f, which pushes the large value to the right
 * edge, and the accent flag both tints the background and darkens the value.
 */
@Composable
private fun KpiCard(item: KpiItem) {
    // clickable sits between the background and the inner padding, so the whole rounded card
    // responds to taps, not only its text.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(if (item.accent) StaffColors.greenLight else StaffColors.card, RoundedCornerShape(14.dp))
            .clickable { item.onClick() }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null, so screen readers skip the icon and read only the texts.
        Icon(item.icon, contentDescription = null, tint = StaffColors.green, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.title, color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
            Text(item.hint, color = StaffColors.mute, fontSize = 12.sp)
        }
        Text(item.value, color = if (item.accent) StaffColors.greenDark else StaffColors.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Uses the same card layout as KpiCard but without a value or accent: the card colour is always
 * plain, with the label and hint beside the icon.
 */
@Composable
private fun ToolCard(item: ToolItem) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(StaffColors.card, RoundedCornerShape(14.dp))
            .clickable { item.onClick() }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(item.icon, contentDescription = null, tint = StaffColors.green, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(12.dp))
        Column {
            Text(item.label, color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
            Text(item.hint, color = StaffColors.mute, fontSize = 12.sp)
        }
    }
}
