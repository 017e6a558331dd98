/*
 * Shows the staff list of guidance articles, fetched from StaffApi with the session token and
 * narrowed by a status chosen from three chips. The filter state is the key of a LaunchedEffect,
 * so picking a chip is what starts each fetch. The effect sets loading and error around the call
 * and stores the returned JSONArray in rows. Below the header and the add button, the body shows a
 * spinner, an empty note or a scrolling list of cards, and tapping a card passes that article's id
 * string to onEditArticle.
 */
package com.solmetro.staff.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmetro.staff.R
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import org.json.JSONArray

@Composable
fun GuidanceListScreen(
    api: StaffApi,
    session: StaffSession,
    onBack: () -> Unit,
    onAddArticle: () -> Unit,
    onEditArticle: (String) -> Unit,
) {
    // Stays null until the first fetch succeeds, and a failed fetch does not clear it, so rows
    // loaded earlier are kept while error is set.
    var rows by remember { mutableStateOf<JSONArray?>(null) }
    // null = all; otherwise the status the server filters on.
    var filter by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Starts true so the first frame shows the spinner rather than the empty text before the
    // effect has had a chance to run.
    var loading by remember { mutableStateOf(true) }

    // Keyed on filter, so each new value cancels any running fetch and starts a new one. Setting
    // the same value again leaves the key unchanged and fetches nothing.
    LaunchedEffect(filter) {
        loading = true
        error = null
        try {
            // A missing token becomes an IllegalStateException, which the catch below turns into
            // the error text "no token". The filter goes to the server as it is, and null means no
            // status filter.
            rows = api.guidanceArticles(session.token ?: throw IllegalStateException("no token"), filter)
        } catch (e: Exception) {
            error = e.message
        } finally {
            // Runs on success and on failure alike, so the spinner is cleared once the request
            // ends.
            loading = false
        }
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
            Text(stringResource(R.string.guidance_title), color = StaffColors.ink, fontWeight = FontWeight.Bold)
        }
        Text(stringResource(R.string.guidance_hint), color = StaffColors.mute, fontSize = 13.sp, modifier = Modifier.padding(start = 12.dp))
        Spacer(Modifier.height(10.dp))
        Button(
            onClick = onAddArticle,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = StaffColors.green),
        ) { Text(stringResource(R.string.guidance_new)) }
        Spacer(Modifier.height(10.dp))
        // Each chip takes weight 1f, so the three chips share the row width equally.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pair maps a server status key to its label. The null key is the all chip, so
            // while filter is null that chip is the one shown as selected.
            listOf(
                null to R.string.filter_all,
                "PUBLISHED" to R.string.filter_published,
                "DRAFT" to R.string.filter_draft,
            ).forEach { (key, nameRes) ->
                FilterChip(
                    selected = filter == key,
                    onClick = { filter = key },
                    label = { Text(stringResource(nameRes), fontSize = 12.sp, maxLines = 1) },
                    modifier = Modifier.weight(1f),
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = StaffColors.card,
                        labelColor = StaffColors.mute,
                        selectedContainerColor = StaffColors.greenLight,
                        selectedLabelColor = StaffColors.greenDark,
                    ),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The error line sits above the body, so it can appear together with a list kept from an
        // earlier load.
        error?.let { Text(it, color = StaffColors.red, modifier = Modifier.padding(bottom = 8.dp)) }
        // Copied to a local val so the null and length checks below can smart-cast, which a
        // delegated var does not allow.
        val list = rows
        if (loading) {
            CircularProgressIndicator(color = StaffColors.green)
        } else if (list == null || list.length() == 0) {
            Text(stringResource(R.string.guidance_empty), color = StaffColors.mute)
        } else {
            // weight(1f) bounds the height to the space left in the outer Column, which
            // verticalScroll needs in order to scroll.
            Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
                for (i in 0 until list.length()) {
                    // getString throws if an article has no id, but only when its card is tapped,
                    // because the read happens inside the click lambda. The optString reads below
                    // give an empty string for a missing key, so an absent title renders blank.
                    val a = list.getJSONObject(i)
                    // The background is drawn before clickable, and the inner padding comes last.
                    // This way the whole rounded card takes the tap, and the content sits 14dp
                    // inside it.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp)
                            .background(StaffColors.card, RoundedCornerShape(14.dp))
                            .clickable { onEditArticle(a.getString("id")) }
                            .padding(14.dp),
                    ) {
                        Text(a.optString("titleEn"), color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
                        Text(a.optString("titleUr"), color = StaffColors.ink, modifier = Modifier.fillMaxWidth())
                        // Only the exact status PUBLISHED is drawn green, and any other value uses
                        // the muted colour. For example, an article with status DRAFT shows "DRAFT
                        // · " followed by its category, in the muted colour.
                        Text(
                            "${a.optString("status")} · ${a.optString("category")}",
                            color = if (a.optString("status") == "PUBLISHED") StaffColors.green else StaffColors.mute,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }
    }
}
