/*
 * Checks the product form, sends it as one upsert through the API, and writes the result back into
 * the shared Compose states. The returned id goes into currentId before any picked device image is
 * uploaded, because that upload needs the id. busy covers the whole run. Any exception, including
 * a validation failure, stops the run and puts its message in error.
 */
package com.solmetro.staff.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession

internal suspend fun saveProduct(
  session: StaffSession,
  api: StaffApi,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
  info: MutableState<String?>,
  sku: MutableState<String>,
  nameEn: MutableState<String>,
  nameUr: MutableState<String>,
  pricePkr: MutableState<String>,
  threshold: MutableState<String>,
  kind: MutableState<String>,
  componentSku: MutableState<String>,
  componentQty: MutableState<String>,
  imageUrlInput: MutableState<String>,
  descEn: MutableState<String>,
  descUr: MutableState<String>,
  currentId: MutableState<String?>,
  imageUrl: MutableState<String?>,
  pendingImageUri: MutableState<Uri?>,
  context: Context,
  pendingImageLabel: MutableState<String>,
) {
  busy.value = true
  error.value = null
  info.value = null
  try {
    val token = session.token ?: throw IllegalStateException("no token")
    // These checks run before any parsing, and the thrown key string is shown as the error message
    // as it is.
    if (sku.value.isBlank() || nameEn.value.isBlank() || nameUr.value.isBlank() || pricePkr.value.isBlank()) {
      throw IllegalStateException("fill_required_fields")
    }
    val price = pricePkr.value.toDoubleOrNull() ?: throw IllegalStateException("bad_price")
    // A blank or non-numeric threshold falls back to 10, so "abc" gives 10.
    val lowStock = threshold.value.toIntOrNull() ?: 10
    // Only a BUNDLE with a component SKU sends a single pair, and a bad quantity counts as 1: "x"
    // gives (sku, 1).
    val components = if (kind.value == "BUNDLE" && componentSku.value.isNotBlank()) {
      listOf(componentSku.value.trim() to (componentQty.value.toIntOrNull() ?: 1))
    } else {
      emptyList()
    }
    // Optional picture link, sent along with the upsert.
    val imgUrl = imageUrlInput.value.trim().takeIf { it.isNotBlank() }
    val saved = api.upsertProduct(
      token, sku.value.trim(), kind.value, price, lowStock,
      nameEn.value.trim(), nameUr.value.trim(), descEn.value.trim(), descUr.value.trim(),
      components, imgUrl,
    )
    currentId.value = saved.getString("id")
    // Use the link returned by the backend, if any, for the preview.
    saved.optString("imageUrl").takeIf { it.isNotBlank() && !saved.isNull("imageUrl") }?.let { imageUrl.value = it }

    // A file picked from the device is uploaded separately once the product has an id.
    val pending = pendingImageUri.value
    if (pending != null) {
      // The uploaded link replaces any link from the save response. The pending picture is cleared
      // only after the upload succeeds.
      imageUrl.value = uploadFitted(api, context, token, currentId.value!!, pending)
      pendingImageUri.value = null
      pendingImageLabel.value = ""
    }
    info.value = if (pending == null) {
      "Saved"
    } else "Saved + picture uploaded (app-fit)"
  } catch (e: Exception) {
    error.value = e.message
  } finally { busy.value = false }
}
