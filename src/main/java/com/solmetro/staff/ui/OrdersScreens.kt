/*
 * Shows staff a filterable list of orders and a detail screen where one order can be marked paid
 * or moved to its next fulfilment status. Each screen holds its own Compose state and hands setter
 * lambdas to private helpers, which launch coroutines, call StaffApi with the session token and
 * write the result, an error message and a loading flag back through those setters. The detail
 * screen has no single-order fetch: it loads the full staff order list and picks the order by id.
 * After any change succeeds, the order is loaded again, and ALLOWED_NEXT decides which status
 * buttons appear for the new state.
 */
package com.solmetro.staff.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmetro.staff.R
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keys of the list filter chips, compared with the filter state. Any value other than UNPAID or
 * OPEN shows every row.
 */
private const val ALL = "ALL"
private const val UNPAID = "UNPAID"
private const val OPEN = "OPEN"

/**
 * Allowed moves out of each fulfilment status, used to build the detail screen's buttons.
 * DELIVERED and CANCELLED have no moves, and a status missing from the map is treated the same way
 * through orEmpty at the lookup.
 */
private val ALLOWED_NEXT = mapOf(
    "PLACED" to listOf("PROCESSING", "CANCELLED"),
    "PROCESSING" to listOf("SUPPLIER_ORDERED", "DISPATCHED", "CANCELLED"),
    "SUPPLIER_ORDERED" to listOf("DISPATCHED", "CANCELLED"),
    "DISPATCHED" to listOf("OUT_FOR_DELIVERY", "DELIVERED", "CANCELLED"),
    "OUT_FOR_DELIVERY" to listOf("DELIVERED", "CANCELLED"),
    "DELIVERED" to emptyList(),
    "CANCELLED" to emptyList(),
)

/**
 * Loads all staff orders once on entry and shows them under three filter chips, each labelled with
 * its live count. Tapping a row passes that row's "id" to onOpenOrder.
 */
@Composable
fun OrdersListScreen(
    api: StaffApi,
    session: StaffSession,
    onBack: () -> Unit,
    onOpenOrder: (String) -> Unit,
) {
    // Plain remember, not rememberSaveable, so the rows and the chosen filter are rebuilt, and
    // fetched again, when the composition is recreated.
    var rows by remember { mutableStateOf<JSONArray?>(null) }
    var filter by remember { mutableStateOf(ALL) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    // The Unit key runs this once per entry into composition. The fetch is launched in the
    // remembered scope, so it is cancelled when the screen leaves composition.
    LaunchedEffect(Unit) { reloadOrders(scope, session, api, { loading = it }, { error = it }, { rows = it }) }

    val list = rows
    // Counts every row whose paymentStatus is not exactly "PAID", including rows where the field
    // is missing and optString yields an empty string. With no data yet the count is 0.
    val unpaidCount =
        list?.let { arr -> (0 until arr.length()).count { arr.getJSONObject(it).optString("paymentStatus") != "PAID" } } ?: 0
    // Open means one of the five statuses listed in isOpenFulfilment, so DELIVERED, CANCELLED and
    // unknown values are not counted.
    val openCount =
        list?.let { arr -> (0 until arr.length()).count { arr.getJSONObject(it).optString("fulfilmentStatus").isOpenFulfilment() } } ?: 0
    val totalCount = list?.length() ?: 0

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(StaffColors.surface)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("←", style = MaterialTheme.typography.headlineSmall) }
            Text(stringResource(R.string.orders_title), color = StaffColors.ink, fontWeight = FontWeight.Bold)
        }
        Text(
            stringResource(R.string.orders_hint),
            color = StaffColors.mute,
            fontSize = 13.sp,
            modifier = Modifier.padding(start = 12.dp, end = 4.dp),
        )
        Spacer(Modifier.height(14.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each triple is filter key, label resource and count. The chip text becomes, for
            // example, "<label> · 3", and weight(1f) splits the row width evenly among the chips.
            listOf(
                Triple(ALL, R.string.filter_all, totalCount),
                Triple(UNPAID, R.string.filter_unpaid, unpaidCount),
                Triple(OPEN, R.string.filter_open_fulfil, openCount),
            ).forEach { (key, nameRes, count) ->
                val selected = filter == key
                FilterChip(
                    selected = selected,
                    onClick = { filter = key },
                    label = {
                        Text(
                            "${stringResource(nameRes)} · $count",
                            fontSize = 12.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                            maxLines = 1,
                        )
                    },
                    modifier = Modifier.weight(1f),
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = StaffColors.card,
                        labelColor = StaffColors.mute,
                        selectedContainerColor = StaffColors.greenLight,
                        selectedLabelColor = StaffColors.greenDark,
                    ),
                    border = FilterChipDefaults.filterChipBorder(
                        enabled = true,
                        selected = selected,
                        borderColor = StaffColors.line,
                        selectedBorderColor = StaffColors.green,
                    ),
                )
            }
        }
        Spacer(Modifier.height(12.dp))

        // An error stays visible above the list, or above the spinner, until the next reload
        // clears it.
        error?.let { Text(it, color = StaffColors.red, modifier = Modifier.padding(bottom = 8.dp)) }

        // While loading, the spinner takes the place of the whole list area, so rows from an
        // earlier load are not shown during a refresh.
        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = StaffColors.green)
            }
        } else {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) {
                // Covers both a failed first load, where rows stay null, and an empty server
                // result. A failed reload after a successful one keeps the earlier rows because
                // setRows is never called.
                if (list == null || list.length() == 0) {
                    OrdersEmptyState(
                        title = stringResource(R.string.orders_empty),
                        helper = stringResource(R.string.orders_empty_helper),
                    )
                } else {
                    // Counts the rows that pass the filter so that a separate message can be shown
                    // when a non-empty list has no matches.
                    var shown = 0
                    for (i in 0 until list.length()) {
                        val row = list.getJSONObject(i)
                        val pay = row.optString("paymentStatus")
                        val fulfil = row.optString("fulfilmentStatus")
                        // Applies the same rules as the chip counts, so each chip's number equals
                        // the rows it shows.
                        val show = when (filter) {
                            UNPAID -> pay != "PAID"
                            OPEN -> fulfil.isOpenFulfilment()
                            else -> true
                        }
                        if (!show) continue
                        shown++
                        OrderRow(row) { onOpenOrder(row.getString("id")) }
                    }
                    if (shown == 0) {
                        OrdersEmptyState(
                            title = stringResource(R.string.orders_filter_empty),
                            helper = stringResource(R.string.orders_empty_helper),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Fetches all orders and reports them through the setters, clearing any old error first. Every
 * failure, including a missing token, becomes an error message, and loading is always reset in
 * finally.
 */
private fun reloadOrders(
    scope: CoroutineScope,
    session: StaffSession,
    api: StaffApi,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setRows: (JSONArray?) -> Unit,
) {
    scope.launch {
        setLoading(true)
        setError(null)
        try {
            // error("no token") throws IllegalStateException, which the catch below turns into the
            // shown message "no token".
            setRows(api.staffOrders(session.token ?: error("no token")))
        } catch (e: Exception) {
            setError(e.message)
        } finally {
            setLoading(false)
        }
    }
}

/**
 * The five non-final statuses of ALLOWED_NEXT, that is every key whose move list is not empty.
 */
private fun String.isOpenFulfilment(): Boolean =
    this in setOf("PLACED", "PROCESSING", "SUPPLIER_ORDERED", "DISPATCHED", "OUT_FOR_DELIVERY")

/**
 * Centred card with a receipt icon, a bold title and muted helper text. It serves both for no
 * orders at all and for a filter with no matches.
 */
@Composable
private fun OrdersEmptyState(title: String, helper: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 48.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(StaffColors.card)
                .border(1.dp, StaffColors.line, RoundedCornerShape(18.dp))
                .padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(StaffColors.greenLight),
                contentAlignment = Alignment.Center,
            ) {
                // A null contentDescription marks the icon as decoration, so screen readers skip
                // it.
                Icon(
                    Icons.AutoMirrored.Outlined.ReceiptLong,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = StaffColors.green,
                )
            }
            Spacer(Modifier.height(14.dp))
            Text(title, color = StaffColors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(6.dp))
            Text(helper, color = StaffColors.mute, fontSize = 13.sp, lineHeight = 18.sp, textAlign = TextAlign.Center)
        }
    }
}

/**
 * One clickable card for an order: patient name, a line with amount and both statuses, and a
 * shortened id.
 */
@Composable
private fun OrderRow(row: JSONObject, onClick: () -> Unit) {
    val patient = row.optJSONObject("patient")
    // Uses the patient's name when it is not blank, otherwise the patient id. Since optString
    // returns an empty string rather than null, "—" appears only when the patient object itself is
    // absent.
    val name = patient?.optString("name")?.takeIf { it.isNotBlank() } ?: patient?.optString("id") ?: "—"
    // Prefers totalPkr. Otherwise totalPaisa is divided by 100, for example 12550 becomes 125.5.
    // The fallback is computed even when totalPkr exists.
    val total = row.optDouble("totalPkr", row.optInt("totalPaisa", 0) / 100.0)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .background(StaffColors.card, RoundedCornerShape(14.dp))
            .clickable { onClick() }
            .padding(14.dp),
    ) {
        Text(name, color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
        val line = buildString {
            append("PKR ")
            // "%.0f" drops the decimals using half-up rounding, so 125.5 prints as "126".
            append(String.format("%.0f", total))
            append(" · ")
            append(row.optString("paymentStatus"))
            append(" · ")
            append(row.optString("fulfilmentStatus"))
        }
        Text(line, color = StaffColors.mute)
        val id = row.optString("id")
        // Shows the first eight characters of the id. The ellipsis is appended even when the id is
        // shorter than that.
        Text("${id.take(8)}…", color = StaffColors.green)
    }
}

/**
 * Shows one order with its items and action buttons. Actions set busy, which disables every button
 * until that call has returned.
 */
@Composable
fun OrderDetailScreen(
    api: StaffApi,
    session: StaffSession,
    orderId: String,
    onBack: () -> Unit,
) {
    var order by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // A success note holding "PAID" or the new status name. It is cleared when the next action
    // starts, but not by the reload that follows.
    var info by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on orderId, so opening a different order reruns the load.
    LaunchedEffect(orderId) {
        reloadOrder(scope, session, api, orderId, { loading = it }, { error = it }, { order = it })
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(StaffColors.surface)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("←", style = MaterialTheme.typography.headlineSmall) }
            Text(stringResource(R.string.order_detail), color = StaffColors.ink, fontWeight = FontWeight.Bold)
        }

        // During a reload after an action, this spinner replaces the whole body, buttons included.
        if (loading) {
            CircularProgressIndicator(color = StaffColors.green)
        } else {
            Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                error?.let { Text(it, color = StaffColors.red) }
                info?.let { Text(it, color = StaffColors.green) }

                val o = order
                // Stays null when the first load fails, for example with "order_not_found", and
                // the error text above explains why.
                if (o == null) {
                    Text(stringResource(R.string.orders_empty), color = StaffColors.mute)
                } else {
                    val patient = o.optJSONObject("patient")
                    // Unlike the list row, there is no fallback to the patient id here.
                    val name = patient?.optString("name")?.takeIf { it.isNotBlank() } ?: "—"
                    val phone = patient?.optString("phoneE164").orEmpty()
                    val total = o.optDouble("totalPkr", o.optInt("totalPaisa", 0) / 100.0)
                    val pay = o.optString("paymentStatus")
                    val fulfil = o.optString("fulfilmentStatus")

                    Text(name, color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
                    if (phone.isNotBlank()) Text(phone, color = StaffColors.mute)
                    Text(stringResource(R.string.order_total, String.format("%.0f", total)), color = StaffColors.ink)
                    Text(stringResource(R.string.order_payment, pay), color = StaffColors.mute)
                    Text(stringResource(R.string.order_fulfilment, fulfil), color = StaffColors.mute)

                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.order_items), fontWeight = FontWeight.SemiBold)
                    val items = o.optJSONArray("items")
                    if (items == null || items.length() == 0) {
                        Text("—", color = StaffColors.mute)
                    } else {
                        for (i in 0 until items.length()) {
                            val item = items.getJSONObject(i)
                            val qty = item.opt("qty")
                            // Same rule as the order total: lineTotalPkr first, otherwise
                            // lineTotalPaisa divided by 100.
                            val lineTotal = item.optDouble("lineTotalPkr", item.optInt("lineTotalPaisa", 0) / 100.0)
                            Text(
                                "· qty $qty · PKR ${String.format("%.0f", lineTotal)}",
                                color = StaffColors.ink,
                            )
                        }
                    }

                    Spacer(Modifier.height(12.dp))
                    // The button is hidden once paymentStatus is "PAID". Any other value,
                    // including a missing one, offers it.
                    if (pay != "PAID") {
                        Button(
                            onClick = {
                                scope.launch {
                                    markPaid(session, api, orderId, { busy = it }, { error = it }, { info = it }, scope, { loading = it }, { order = it })
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = StaffColors.green),
                        ) { Text(stringResource(R.string.mark_paid)) }
                        Spacer(Modifier.height(8.dp))
                    }

                    Text(stringResource(R.string.next_fulfilment), fontWeight = FontWeight.SemiBold)
                    // For example, "PROCESSING" gives three buttons: SUPPLIER_ORDERED, DISPATCHED
                    // and CANCELLED.
                    val next = ALLOWED_NEXT[fulfil].orEmpty()
                    if (next.isEmpty()) {
                        Text(stringResource(R.string.no_fulfilment_moves), color = StaffColors.mute)
                    } else {
                        for (status in next) {
                            Spacer(Modifier.height(6.dp))
                            // CANCELLED uses an outlined button so it stands apart from the filled
                            // forward moves. Both kinds call the same function.
                            if (status == "CANCELLED") {
                                OutlinedButton(
                                    onClick = {
                                        scope.launch {
                                            moveFulfilment(session, api, orderId, status, { busy = it }, { error = it }, { info = it }, scope, { loading = it }, { order = it })
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !busy,
                                    shape = RoundedCornerShape(14.dp),
                                ) { Text(status) }
                            } else {
                                Button(
                                    onClick = {
                                        scope.launch {
                                            moveFulfilment(session, api, orderId, status, { busy = it }, { error = it }, { info = it }, scope, { loading = it }, { order = it })
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !busy,
                                    shape = RoundedCornerShape(14.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = StaffColors.green),
                                ) { Text(status) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Runs the full list fetch and keeps only the order whose "id" equals orderId. If the fetch fails
 * or the order is absent, setOrder is not called, so an earlier order value stays.
 */
private fun reloadOrder(
    scope: CoroutineScope,
    session: StaffSession,
    api: StaffApi,
    orderId: String,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setOrder: (JSONObject?) -> Unit,
) {
    scope.launch {
        setLoading(true)
        setError(null)
        try {
            val all = api.staffOrders(session.token ?: error("no token"))
            val found = (0 until all.length())
                .map { all.getJSONObject(it) }
                .firstOrNull { it.optString("id") == orderId }
            // A missing order is raised as an exception so the catch reports it as the message
            // "order_not_found".
            setOrder(found ?: error("order_not_found"))
        } catch (e: Exception) {
            setError(e.message)
        } finally {
            setLoading(false)
        }
    }
}

// Marks the order as paid, then reloads it.
private suspend fun markPaid(
    session: StaffSession,
    api: StaffApi,
    orderId: String,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setInfo: (String?) -> Unit,
    scope: CoroutineScope,
    setLoading: (Boolean) -> Unit,
    setOrder: (JSONObject?) -> Unit,
) {
    // Clears both old messages before the call, so only this action's outcome is shown.
    setBusy(true)
    setError(null)
    setInfo(null)
    try {
        // A null token throws before any request, and the catch shows "no token".
        api.markOrderPaid(session.token ?: throw IllegalStateException("no token"), orderId)
        setInfo("PAID")
        // reloadOrder only launches a new coroutine and returns, so the finally below resets busy
        // before the reload has finished. The spinner that reloadOrder shows keeps the buttons off
        // screen until then.
        reloadOrder(scope, session, api, orderId, setLoading, setError, setOrder)
    } catch (e: Exception) {
        // The info note is set only after the API call has returned, so a failed call leaves it
        // empty and shows only this error.
        setError(e.message)
    } finally {
        setBusy(false)
    }
}

// Moves the order to the given fulfilment status, then reloads it.
private suspend fun moveFulfilment(
    session: StaffSession,
    api: StaffApi,
    orderId: String,
    status: String,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setInfo: (String?) -> Unit,
    scope: CoroutineScope,
    setLoading: (Boolean) -> Unit,
    setOrder: (JSONObject?) -> Unit,
) {
    // Same order of steps as markPaid: disable the buttons, clear both messages, call the API,
    // note the result, reload.
    setBusy(true)
    setError(null)
    setInfo(null)
    try {
        // The status string is sent exactly as stored in ALLOWED_NEXT.
        api.setOrderFulfilment(session.token ?: throw IllegalStateException("no token"), orderId, status)
        // The info note shows the status name just requested. The reload then shows the status the
        // server returns.
        setInfo(status)
        reloadOrder(scope, session, api, orderId, setLoading, setError, setOrder)
    } catch (e: Exception) {
        setError(e.message)
    } finally {
        // Runs on success and on failure alike, so a failed move enables the buttons again at
        // once.
        setBusy(false)
    }
}
