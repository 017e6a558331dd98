/*
 * Shows a one-shot operations summary read from a JSON report: four queue counts, a generation
 * stamp and a list of low-stock items. loadOpsReport fetches the report once when the screen
 * enters composition; it receives the loading, report and error holders and fills them, while the
 * layout only reads them. Missing JSON keys read as 0 or empty text through the opt getters, so a
 * partial report still renders.
 */
package com.solmetro.staff.ui

import androidx.compose.foundation.background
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmetro.staff.R
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import org.json.JSONObject

@Composable
fun OpsReportScreen(
    api: StaffApi,
    session: StaffSession,
    onBack: () -> Unit,
) {
    // Loading starts true, so the first frame shows the spinner and neither the counts nor the
    // empty state.
    val loading = remember { mutableStateOf(true) }
    val report = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // The Unit key means the fetch runs once per entry into composition and is not repeated on
    // recomposition.
    LaunchedEffect(Unit) { loadOpsReport(session, api, loading, report, error) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(StaffColors.surface)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("←", style = MaterialTheme.typography.headlineSmall) }
            Text(stringResource(R.string.ops_report_title), color = StaffColors.ink, fontWeight = FontWeight.Bold)
        }
        Text(stringResource(R.string.ops_report_hint), color = StaffColors.mute, fontSize = 13.sp, modifier = Modifier.padding(start = 12.dp))
        Spacer(Modifier.height(12.dp))
        error.value?.let { Text(it, color = StaffColors.red) }
        val r = report.value
        // Each pair links a label resource to a count. With no report, orEmpty turns the null into
        // an empty list.
        val figures = r?.let {
            listOf(
                R.string.queue_open_orders to it.optInt("openOrders"),
                R.string.queue_unpaid to it.optInt("unpaidOrders"),
                R.string.queue_low_stock to it.optInt("lowStock"),
                R.string.queue_assigned to it.optInt("activeAssignments"),
            )
        }.orEmpty()
        if (loading.value) {
            CircularProgressIndicator(color = StaffColors.green)
        } else if (r != null) {
            Text(stringResource(R.string.ops_report_generated, r.optString("generatedAt")), color = StaffColors.mute, fontSize = 13.sp)
        }
        // With no report, figures is empty and all on an empty list is true. So once loading ends
        // without a report, for example after an error, the empty-state text shows below the
        // error. A report whose four counts are all 0 also lands here, and its low-stock list is
        // then not drawn.
        if (!loading.value && figures.all { it.second == 0 }) {
            Text(stringResource(R.string.ops_report_empty), color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.ops_report_empty_helper), color = StaffColors.mute, fontSize = 13.sp)
        } else if (!loading.value) {
            figures.forEach { (label, n) ->
                Text(
                    "${stringResource(label)}: $n",
                    color = StaffColors.ink,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .background(StaffColors.card, RoundedCornerShape(14.dp))
                        .padding(14.dp),
                )
            }
            // The low-stock list is drawn only when at least one count is non-zero. A missing
            // array gives a length of 0, so the loop runs zero times.
            val low = r?.optJSONArray("lowStockItems")
            for (i in 0 until (low?.length() ?: 0)) {
                // low!! cannot fail here, because a null array makes the range 0 until 0 and the
                // body never runs.
                val item = low!!.getJSONObject(i)
                // Each line shows current quantity over threshold, for example 3 / 10.
                Text("· ${item.optString("nameEn")} (${item.optString("sku")}): ${item.optInt("qty")} / ${item.optInt("thresholdQty")}", color = StaffColors.mute, fontSize = 13.sp)
            }
        }
    }
}
