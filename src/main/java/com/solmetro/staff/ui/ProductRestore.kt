/*
 * Restores the product whose id is in currentId through the API. On success it sets productActive
 * to true and shows an info message. Any failure puts its message in error, and busy is cleared
 * either way.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession

internal suspend fun restoreProduct(
  session: StaffSession,
  api: StaffApi,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
  currentId: MutableState<String?>,
  productActive: MutableState<Boolean?>,
  info: MutableState<String?>,
) {
  busy.value = true
  error.value = null
  try {
    val token = session.token ?: throw IllegalStateException("no token")
    // currentId must already be set, or this line throws before the API is called.
    api.restoreProduct(token, currentId.value!!)
    productActive.value = true
    info.value = "Restored to shop"
  } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
}
