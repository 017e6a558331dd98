/*
 * Provides the form for creating or editing a product and a helper that uploads a picked image for
 * it. ProductEditScreen loads the product once when it is given an id and copies its fields into
 * string states that ProductField boxes edit. It then passes those state holders to saveProduct,
 * runPickImage, runDeleteProduct and restoreProduct, which run in coroutines on the screen's
 * scope. currentId starts from productId and decides the mode: while it is null, a picked image is
 * parked in pendingImageUri, which is passed to saveProduct. Once currentId is set, a pick goes
 * straight to runPickImage and the remove or restore button appears. busy disables the action
 * buttons while a call runs.
 */
package com.solmetro.staff.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Fits and encodes the picked picture off the main thread, uploads it and returns the product's imageUrl. */
suspend fun uploadFitted(api: StaffApi, context: Context, token: String, id: String, uri: Uri): String {
    // Reading the content URI is blocking, so it runs on the IO dispatcher; the upload call then
    // runs in the caller's context.
    val b64 = withContext(Dispatchers.IO) { readImageBase64(context, uri) }
    // The type sent is always "image/jpeg", and optString yields an empty string if the response
    // has no imageUrl.
    return api.uploadProductImage(token, id, b64, "image/jpeg").optString("imageUrl")
}

/** New product (productId null) or edit of an existing one. */
@Composable
fun ProductEditScreen(
    api: StaffApi,
    session: StaffSession,
    productId: String?,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // True only when editing, so a new product's form renders at once without the spinner.
    val loading = remember { mutableStateOf(productId != null) }
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    val sku = remember { mutableStateOf("") }
    // Defaults for a new product: kind SIMPLE, threshold "10" and component qty "1"; the load
    // below falls back to the same values when a field is missing.
    val kind = remember { mutableStateOf("SIMPLE") }
    val pricePkr = remember { mutableStateOf("") }
    val threshold = remember { mutableStateOf("10") }
    val nameEn = remember { mutableStateOf("") }
    val nameUr = remember { mutableStateOf("") }
    val descEn = remember { mutableStateOf("") }
    val descUr = remember { mutableStateOf("") }
    val componentSku = remember { mutableStateOf("") }
    val componentQty = remember { mutableStateOf("1") }
    val imageUrlInput = remember { mutableStateOf("") }
    // Kept apart from the productId parameter so it can change after the first save; the title,
    // the picker branch and the remove or restore buttons read it.
    val currentId = remember { mutableStateOf(productId) }
    val imageUrl = remember { mutableStateOf<String?>(null) }
    // Null means new or not loaded; only an explicit false shows the removed badge and the restore
    // button.
    val productActive = remember { mutableStateOf<Boolean?>(null) }
    val pendingImageUri = remember { mutableStateOf<Uri?>(null) }
    val pendingImageLabel = remember { mutableStateOf("") }
    val confirmRemove = remember { mutableStateOf(false) }

    LaunchedEffect(productId) {
        // A new product skips the load, and loading is already false from its initial value.
        if (productId == null) return@LaunchedEffect
        loading.value = true
        try {
            val p = api.product(session.token ?: throw IllegalStateException("no token"), productId)
            sku.value = p.optString("sku")
            kind.value = p.optString("kind", "SIMPLE")
            val price = p.optDouble("pricePkr", 0.0)
            // Whole prices drop the decimal part, so 1500.0 becomes "1500" while 1499.5 stays
            // "1499.5".
            pricePkr.value = if (price % 1.0 == 0.0) price.toLong().toString() else price.toString()
            threshold.value = p.optInt("thresholdQty", 10).toString()
            nameEn.value = p.optString("nameEn")
            nameUr.value = p.optString("nameUr")
            descEn.value = p.optString("descriptionEn")
            descUr.value = p.optString("descriptionUr")
            // Only the first component is read, because the form edits a single component; without
            // a components array the defaults stay.
            p.optJSONArray("components")?.optJSONObject(0)?.let {
                componentSku.value = it.optString("componentSku")
                componentQty.value = it.optInt("qty", 1).toString()
            }
            // org.json's optString returns the text "null" for a JSON null, so both that and a
            // blank value leave imageUrl null.
            imageUrl.value = p.optString("imageUrl").takeIf { it.isNotBlank() && it != "null" }
            productActive.value = p.optBoolean("active", true)
        } catch (e: Exception) {
            // Fields set before the failure keep their values, and finally shows the form anyway.
            error.value = e.message
        } finally {
            loading.value = false
        }
    }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The id is read at pick time, so a pick after the first save uploads directly.
        val id = currentId.value
        if (id == null) {
            // Not saved yet: the pick waits for the first save, which uploads it.
            pendingImageUri.value = uri
            // Falls back to the whole URI string when the URI has no path segment.
            pendingImageLabel.value = uri.lastPathSegment ?: uri.toString()
        } else {
            scope.launch {
                runPickImage(session, id, uri, busy, error, info, api, context, imageUrl, pendingImageUri, pendingImageLabel)
            }
        }
    }

    // The remove call is launched only from this dialog's OK button.
    if (confirmRemove.value) {
        AlertDialog(
            onDismissRequest = { confirmRemove.value = false },
            text = { Text(stringResource(R.string.product_remove_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove.value = false
                    scope.launch { runDeleteProduct(session, api, onSaved, busy, error, currentId, productActive, info) }
                }) { Text(stringResource(R.string.ok), color = StaffColors.red) }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove.value = false }) { Text("Cancel") }
            },
        )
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
            Text(
                stringResource(if (currentId.value == null) R.string.product_new else R.string.product_edit),
                color = StaffColors.ink,
                fontWeight = FontWeight.Bold,
            )
            // Compared with false so that null (a new or not yet loaded product) shows no badge.
            if (productActive.value == false) {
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
        if (loading.value) {
            CircularProgressIndicator(color = StaffColors.green)
        } else Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            error.value?.let { Text(it, color = StaffColors.red) }
            info.value?.let { Text(it, color = StaffColors.green) }

            ProductField(sku, R.string.product_sku)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("SIMPLE" to R.string.kind_simple, "BUNDLE" to R.string.kind_bundle).forEach { (k, label) ->
                    FilterChip(
                        selected = kind.value == k,
                        onClick = { kind.value = k },
                        label = { Text(stringResource(label)) },
                    )
                }
            }
            // The component fields are hidden for SIMPLE, but their values stay in state if the
            // kind is switched back.
            if (kind.value == "BUNDLE") {
                Text(stringResource(R.string.bundle_lite), color = StaffColors.mute, fontSize = 13.sp)
                ProductField(componentSku, R.string.bundle_component_sku)
                ProductField(componentQty, R.string.bundle_component_qty)
            }
            ProductField(pricePkr, R.string.product_price_pkr)
            ProductField(threshold, R.string.product_threshold)
            ProductField(nameEn, R.string.product_name_en)
            ProductField(nameUr, R.string.product_name_ur)
            ProductField(descEn, R.string.product_desc_en)
            ProductField(descUr, R.string.product_desc_ur)
            ProductField(imageUrlInput, R.string.product_image_url_optional)

            Spacer(Modifier.height(10.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(StaffColors.card, RoundedCornerShape(14.dp))
                    .padding(14.dp),
            ) {
                Text(stringResource(R.string.product_picture_section), color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.product_picture_hint), color = StaffColors.mute, fontSize = 13.sp)
                // Read once into a local so the null check and the button label below use the same
                // value.
                val url = imageUrl.value
                if (url != null) {
                    Text(stringResource(R.string.product_has_image), color = StaffColors.green)
                    Text("${stringResource(R.string.product_image_url)}: $url", color = StaffColors.mute, fontSize = 12.sp)
                } else {
                    Text(stringResource(R.string.product_no_image), color = StaffColors.mute)
                }
                if (pendingImageUri.value != null) {
                    Text(stringResource(R.string.product_pending_image, pendingImageLabel.value), color = StaffColors.ink)
                    Text(stringResource(R.string.product_save_before_image), color = StaffColors.amber, fontSize = 13.sp)
                }
                OutlinedButton(
                    onClick = { picker.launch("image/*") },
                    enabled = !busy.value,
                    shape = RoundedCornerShape(14.dp),
                ) { Text(stringResource(if (url == null) R.string.product_add_image else R.string.product_choose_image)) }
            }

            Spacer(Modifier.height(12.dp))
            Button(
                onClick = {
                    scope.launch {
                        // State holders are passed rather than values, so saveProduct reads and
                        // writes the form state directly.
                        saveProduct(
                            session, api, busy, error, info, sku, nameEn, nameUr, pricePkr, threshold, kind,
                            componentSku, componentQty, imageUrlInput, descEn, descUr, currentId, imageUrl,
                            pendingImageUri, context, pendingImageLabel,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = StaffColors.green),
            ) { Text(stringResource(R.string.product_save)) }

            // Remove and restore exist only for a product that has an id.
            if (currentId.value != null) {
                Spacer(Modifier.height(8.dp))
                // Restore runs without a confirmation; remove goes through the dialog above.
                if (productActive.value == false) {
                    Button(
                        onClick = {
                            scope.launch { restoreProduct(session, api, busy, error, currentId, productActive, info) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = StaffColors.green),
                    ) { Text(stringResource(R.string.product_restore)) }
                } else {
                    OutlinedButton(
                        onClick = { confirmRemove.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                        shape = RoundedCornerShape(14.dp),
                    ) { Text(stringResource(R.string.product_remove), color = StaffColors.red) }
                }
            }
            Spacer(Modifier.height(8.dp))
            // Not tied to busy, so the user can leave while a call is still running.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
            ) { Text(stringResource(R.string.product_back_list)) }
        }
    }
}

@Composable
private fun ProductField(state: MutableState<String>, label: Int) {
    // The same unrestricted text box is used for every field, including the numeric price,
    // threshold and qty, which stay strings here.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(stringResource(label)) },
        modifier = Modifier.fillMaxWidth(),
    )
}
