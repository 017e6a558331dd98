/*
 * Lists every product the shop API returns and lets staff add a product, open one for editing, or
 * restore one that was removed. The screen holds its rows, a loading flag, an error message and a
 * busy flag as remembered state. It passes these states to two private helpers that run on the
 * screen's coroutine scope. reloadProducts fetches the list and keeps the loading flag and error
 * text in step with the fetch. restoreListedProduct calls the restore endpoint for one product and
 * then calls reloadProducts, so the list shows the change.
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray

/** All products, removed ones badged with a restore action. */
@Composable
fun ProductsListScreen(
    api: StaffApi,
    session: StaffSession,
    onBack: () -> Unit,
    onAddProduct: () -> Unit,
    onEditProduct: (String) -> Unit,
) {
    // The rows start as an empty array, so the list code below can read them before the first
    // fetch has finished.
    val rows = remember { mutableStateOf(JSONArray()) }
    // Loading starts as true, so the first frame shows the spinner and not the "no products" text.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // One busy flag serves every row, so while one restore is running, every restore button is
    // disabled.
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The Unit key runs this once each time the screen enters composition. reloadProducts launches
    // into the remembered scope and returns at once, so the fetch does not belong to this effect.
    LaunchedEffect(Unit) { reloadProducts(scope, session, api, loading, error, rows) }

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
            Text(stringResource(R.string.products_title), color = StaffColors.ink, fontWeight = FontWeight.Bold)
        }
        Button(
            onClick = onAddProduct,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = StaffColors.green),
        ) { Text(stringResource(R.string.product_new)) }
        Spacer(Modifier.height(8.dp))
        // The error text stays above the list until the next reload or restore clears it at its
        // start.
        error.value?.let { Text(it, color = StaffColors.red) }

        if (loading.value) {
            CircularProgressIndicator(color = StaffColors.green)
        } else {
            // weight(1f) gives the scrolling list only the height that is left, so the header and
            // the add button stay in place while the list scrolls.
            Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                val list = rows.value
                // The empty message shows only when there are no rows. The loop below then runs
                // zero times.
                if (list.length() == 0) Text(stringResource(R.string.products_empty), color = StaffColors.mute)
                for (i in 0 until list.length()) {
                    val p = list.getJSONObject(i)
                    val id = p.getString("id")
                    // If a product has no "active" key, it counts as active. Only an explicit
                    // false gets the removed badge and the restore button.
                    val active = p.optBoolean("active", true)
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp)
                            .background(StaffColors.card, RoundedCornerShape(14.dp))
                            .clickable { onEditProduct(id) }
                            .padding(14.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(p.optString("nameEn"), color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
                            if (!active) {
                                Text(
                                    stringResource(R.string.product_removed_badge),
                                    color = StaffColors.red,
                                    fontSize = 12.sp,
                                    modifier = Modifier
                                        .padding(start = 8.dp)
                                        .background(StaffColors.redLight, RoundedCornerShape(8.dp))
                                        .padding(horizontal = 8.dp, vertical = 2.dp),
                                )
                            }
                        }
                        // "%.0f" rounds the price to whole rupees. For example, sku "A1", kind
                        // "drug" and pricePkr 249.6 give "A1 · drug · PKR 250". A missing price
                        // shows as 0.
                        Text(
                            "${p.optString("sku")} · ${p.optString("kind")} · PKR ${String.format("%.0f", p.optDouble("pricePkr", 0.0))}",
                            color = StaffColors.mute,
                        )
                        // If stockQty is missing, optInt falls back to 0.
                        Text(stringResource(R.string.stock_left, p.optInt("stockQty")), color = StaffColors.mute, fontSize = 13.sp)
                        if (!active) {
                            // Only removed products get this button. The product id is captured
                            // per row, so each button restores its own product.
                            OutlinedButton(
                                onClick = {
                                    scope.launch { restoreListedProduct(session, api, id, busy, error, scope, loading, rows) }
                                },
                                enabled = !busy.value,
                                shape = RoundedCornerShape(14.dp),
                            ) { Text(stringResource(R.string.product_restore)) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fetches the product list into rows on the given scope. loading is true for the whole fetch, and
 * error is cleared first, then set to the exception message if the fetch fails.
 */
private fun reloadProducts(
    scope: CoroutineScope,
    session: StaffSession,
    api: StaffApi,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    rows: MutableState<JSONArray>,
) {
    scope.launch {
        loading.value = true
        error.value = null
        try {
            // With no session token, the code throws here, and the catch below shows "no token"
            // instead of calling the API.
            rows.value = api.products(session.token ?: throw IllegalStateException("no token"))
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            // Clearing loading in finally ends the spinner on success and on failure alike.
            loading.value = false
        }
    }
}

/**
 * Restores one product by id and then refreshes the list. While the call runs, busy disables all
 * restore buttons, and a failure puts the exception message in error.
 */
private suspend fun restoreListedProduct(
    session: StaffSession,
    api: StaffApi,
    id: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    rows: MutableState<JSONArray>,
) {
    busy.value = true
    error.value = null
    try {
        api.restoreProduct(session.token ?: throw IllegalStateException("no token"), id)
        // reloadProducts starts its own coroutine and returns at once. So busy becomes false as
        // soon as the restore call succeeds, while the spinner stands in for the list until the
        // refetch ends.
        reloadProducts(scope, session, api, loading, error, rows)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
