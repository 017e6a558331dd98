/*
 * Shows the stock balance for each product and lets staff change one product's quantity or set its
 * picture. State lives in MutableState holders created in InventoryScreen and handed to top-level
 * functions. reloadInventory fetches balances into rows and keeps topProductId pointing at a
 * listed product, and adjustInventory sends a signed change for that product and then calls
 * reloadInventory. The image picker callback passes the chosen Uri to uploadInventoryPicture,
 * together with the product id stored in pictureTargetId. loading marks a running reload, busy
 * disables the adjust button and busyId disables the picture buttons.
 */
package com.solmetro.staff.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmetro.staff.R
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Loads the balances into rows; the quick-adjust product stays if still listed, else the first row. */
fun reloadInventory(
    scope: CoroutineScope,
    session: StaffSession,
    api: StaffApi,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    rows: MutableState<JSONArray>,
    topProductId: MutableState<String?>,
) {
    // Launches and returns at once, so callers, adjustInventory included, carry on before the
    // balances arrive. loading is the only sign that the fetch is still running.
    scope.launch {
        loading.value = true
        error.value = null
        try {
            val list = api.inventoryBalances(session.token ?: throw IllegalStateException("no token"))
            // rows is replaced only on success, so on failure the previous balances stay on screen
            // next to the error.
            rows.value = list
            val ids = (0 until list.length()).map { list.getJSONObject(it).optString("productId") }
            // A null selection is never among the ids, so it also moves to the first row. For
            // example, a selection of p7 with ids [p2, p5] becomes p2, and with an empty list it
            // becomes null.
            if (topProductId.value !in ids) topProductId.value = ids.firstOrNull()
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            loading.value = false
        }
    }
}

/** Stock balances with low / ok state, a quick adjust panel and a picture per product. */
@Composable
fun InventoryScreen(
    api: StaffApi,
    session: StaffSession,
    onBack: () -> Unit,
) {
    // Read here during composition because the picker callback runs outside it, and
    // uploadInventoryPicture is handed this context.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as an empty array rather than null, so items below can always be built.
    val rows = remember { mutableStateOf(JSONArray()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    // busy covers the adjust call. busyId is a separate holder given to the picture upload, and
    // the picture buttons are enabled only while it is null.
    val busy = remember { mutableStateOf(false) }
    val busyId = remember { mutableStateOf<String?>(null) }
    val topProductId = remember { mutableStateOf<String?>(null) }
    // Set just before the picker launches, because the GetContent result carries only the Uri and
    // not which product row asked for it.
    val pictureTargetId = remember { mutableStateOf<String?>(null) }
    val qty = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val pickOpen = remember { mutableStateOf(false) }

    // Passes the remembered scope instead of the effect's own, so the load job belongs to the
    // screen's composition. It runs once per entry into composition.
    LaunchedEffect(Unit) { reloadInventory(scope, session, api, loading, error, rows, topProductId) }

    // GetContent gives a null Uri when the user backs out of the chooser. In that case, or if no
    // target was recorded, the target is cleared and nothing is uploaded.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val pid = pictureTargetId.value
        if (uri == null || pid == null) {
            pictureTargetId.value = null
        } else {
            scope.launch {
                // pid was read before the launch, so this upload keeps its product even if
                // pictureTargetId changes in the meantime.
                uploadInventoryPicture(
                    pid, session, api, busyId, error, info, context, uri, scope, loading, rows, topProductId, pictureTargetId,
                )
            }
        }
    }

    val list = rows.value
    // Rebuilt from rows on every recomposition. top is null until the selection matches a listed
    // product.
    val items = (0 until list.length()).map { list.getJSONObject(it) }
    val top = items.firstOrNull { it.optString("productId") == topProductId.value }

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
            Text(stringResource(R.string.inventory_title), color = StaffColors.ink, fontWeight = FontWeight.Bold)
        }
        Text(
            stringResource(R.string.inventory_hint),
            color = StaffColors.mute,
            fontSize = 13.sp,
            modifier = Modifier.padding(start = 12.dp, end = 4.dp),
        )
        Spacer(Modifier.height(10.dp))
        error.value?.let { Text(it, color = StaffColors.red) }
        info.value?.let { Text(it, color = StaffColors.green) }

        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // The adjust panel is hidden entirely when there are no rows, including during the
            // first load.
            if (items.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(StaffColors.card, RoundedCornerShape(14.dp))
                        .padding(14.dp),
                ) {
                    Text(stringResource(R.string.inventory_quick_adjust), color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
                    Text(stringResource(R.string.inventory_quick_hint), color = StaffColors.mute, fontSize = 13.sp)
                    Text(
                        "${stringResource(R.string.inventory_product)}: ${top?.optString("nameEn") ?: "—"}",
                        color = StaffColors.ink,
                    )
                    // The Box lets the DropdownMenu anchor to the pick button.
                    Box {
                        OutlinedButton(onClick = { pickOpen.value = true }, shape = RoundedCornerShape(14.dp)) {
                            Text(stringResource(R.string.inventory_pick_product))
                        }
                        DropdownMenu(expanded = pickOpen.value, onDismissRequest = { pickOpen.value = false }) {
                            // Choosing a row changes only topProductId, so the typed quantity and
                            // note carry over to the newly picked product.
                            items.forEach { row ->
                                DropdownMenuItem(
                                    text = { Text("${row.optString("sku")} · ${row.optString("nameEn")}") },
                                    onClick = {
                                        topProductId.value = row.optString("productId")
                                        pickOpen.value = false
                                    },
                                )
                            }
                        }
                    }
                    OutlinedTextField(
                        value = qty.value,
                        onValueChange = { qty.value = it },
                        label = { Text(stringResource(R.string.adjust_qty)) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = note.value,
                        onValueChange = { note.value = it },
                        label = { Text(stringResource(R.string.adjust_note)) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Enabled only when no adjust is running and the selection resolves to a
                    // listed row. The quantity text is checked later, inside adjustInventory.
                    Button(
                        onClick = {
                            scope.launch {
                                adjustInventory(session, api, topProductId, qty, note, busy, error, info, scope, loading, rows)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value && top != null,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = StaffColors.green),
                    ) { Text(stringResource(R.string.adjust_apply)) }
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.inventory_all_rows), color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
            // The spinner is drawn above the existing rows rather than in place of them, so the
            // old list stays visible during a reload after an adjust.
            if (loading.value) CircularProgressIndicator(color = StaffColors.green)
            if (!loading.value && items.isEmpty()) Text(stringResource(R.string.inventory_empty), color = StaffColors.mute)
            items.forEach { row ->
                val pid = row.optString("productId")
                // The server's low flag wins when present; otherwise a qty at or below
                // thresholdQty counts as low. For example, qty 5 with threshold 5 is low, while
                // qty 6 is ok.
                val low = row.optBoolean("low", row.optInt("qty") <= row.optInt("thresholdQty"))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .background(StaffColors.card, RoundedCornerShape(14.dp))
                        .padding(14.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(row.optString("nameEn"), color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
                        Text(
                            stringResource(if (low) R.string.inventory_low else R.string.inventory_ok),
                            color = if (low) StaffColors.red else StaffColors.greenDark,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .padding(start = 8.dp)
                                .background(if (low) StaffColors.redLight else StaffColors.greenLight, RoundedCornerShape(8.dp))
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                        )
                    }
                    Text(row.optString("sku"), color = StaffColors.mute, fontSize = 13.sp)
                    Text(balanceLine(row), color = StaffColors.ink)
                    OutlinedButton(
                        onClick = {
                            pictureTargetId.value = pid
                            picker.launch("image/*")
                        },
                        enabled = busyId.value == null,
                        shape = RoundedCornerShape(14.dp),
                    ) { Text(stringResource(R.string.inventory_set_picture)) }
                }
            }
        }
    }
}

/**
 * A composable only because stringResource must be read during composition. A missing qty or
 * thresholdQty is formatted as 0.
 */
@Composable
private fun balanceLine(row: JSONObject): String =
    stringResource(R.string.inventory_balance_line, row.optInt("qty"), row.optInt("thresholdQty"))

/**
 * Runs inside scope.launch from the apply button. While busy is true that button is disabled, so
 * one adjust runs at a time from this screen.
 */
private suspend fun adjustInventory(
    session: StaffSession,
    api: StaffApi,
    topProductId: MutableState<String?>,
    qty: MutableState<String>,
    note: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    rows: MutableState<JSONArray>,
) {
    busy.value = true
    error.value = null
    info.value = null
    try {
        val token = session.token ?: throw IllegalStateException("no token")
        // These short messages, no token, pick_product and bad_qty, reach the screen as raw error
        // text through the catch below.
        val pid = topProductId.value ?: throw IllegalStateException("pick_product")
        // The text is trimmed, loses one leading plus sign, and zero is rejected. For example, "
        // +5 " gives 5 and "-3" gives -3, while "0", "" and "five" all raise bad_qty.
        val delta = qty.value.trim().removePrefix("+").toIntOrNull()?.takeIf { it != 0 }
            ?: throw IllegalStateException("bad_qty")
        val res = api.inventoryAdjust(token, pid, delta, note.value.trim())
        // The confirmation uses the response's sku and new qty, for example "SKU1 → 12". The
        // fields are cleared only after the call succeeds, so a failed adjust keeps what was
        // typed.
        info.value = "${res.optString("sku")} → ${res.optInt("qty")}"
        qty.value = ""
        note.value = ""
        // This only launches the reload, so finally clears busy before the new balances arrive.
        // loading then shows the spinner until they do.
        reloadInventory(scope, session, api, loading, error, rows, topProductId)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
