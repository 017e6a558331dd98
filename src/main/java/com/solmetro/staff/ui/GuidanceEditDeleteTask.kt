/*
 * Deletes the article whose id is held in currentId, keeping busy true while the call runs. On
 * success it sets an info message and calls onSaved. Any Exception puts its message into error
 * instead.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession

/**
 * Deletes the article currently being edited and reports the outcome through the screen state.
 */
internal class GuidanceEditDeleteTask(
    private val session: StaffSession,
    private val api: StaffApi,
    private val onSaved: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val currentId: MutableState<String?>,
    private val info: MutableState<String?>,
) {
    suspend operator fun invoke() {
        busy.value = true
        // Clears any earlier error so that a stale message isn't shown during this attempt.
        error.value = null
        try {
            // A missing token throws here, and the catch below turns it into the error "no token".
            val t = session.token ?: throw IllegalStateException("no token")
            api.deleteGuidanceArticle(t, currentId.value!!)
            info.value = "Article removed"
            onSaved()
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            // Runs on success and on failure alike, so busy never stays stuck at true.
            busy.value = false
        }
    }
}
