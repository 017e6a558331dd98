/*
 * Deletes the selected guidance article with the session token. On success it sets an info message
 * and calls onSaved. Any exception, including a missing token, ends up as the message in error.
 */
package com.solmetro.staff.ui

import androidx.compose.runtime.MutableState
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession

internal class DeleteGuidanceArticleAction(
    private val session: StaffSession,
    private val api: StaffApi,
    private val onSaved: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val currentId: MutableState<String?>,
    private val info: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Clearing error first keeps an old message from outliving a new attempt, and finally
        // always resets busy.
        busy.value = true; error.value = null
        try {
            val t = session.token ?: throw IllegalStateException("no token")
            api.deleteGuidanceArticle(t, currentId.value!!)
            info.value = "Article removed"
            onSaved()
        } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
    }
}
