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
import org.json.JSONArray

@Composable
fun AuditLogScreen(
    api: StaffApi,
    session: StaffSession,
    onBack: () -> Unit,
) {
    val loading = remember { mutableStateOf(true) }
    val rows = remember { mutableStateOf<JSONArray?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { loadAuditLog(session, api, loading, rows, error) }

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
            Text(stringResource(R.string.audit_title), color = StaffColors.ink, fontWeight = FontWeight.Bold)
        }
        Text(stringResource(R.string.audit_hint), color = StaffColors.mute, fontSize = 13.sp, modifier = Modifier.padding(start = 12.dp))
        Spacer(Modifier.height(12.dp))
        error.value?.let { Text(it, color = StaffColors.red) }
        val list = rows.value
        if (loading.value) {
            CircularProgressIndicator(color = StaffColors.green)
        } else if (list == null || list.length() == 0) {
            Text(stringResource(R.string.audit_empty), color = StaffColors.mute)
        } else {
            // The server sends the entries newest first; they are shown in that order.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                for (i in 0 until list.length()) {
                    val e = list.getJSONObject(i)
                    val who = e.optString("actorName").ifBlank { e.optString("actorEmail") }
                    val detail = if (e.isNull("detail")) "" else e.optString("detail")
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .background(StaffColors.card, RoundedCornerShape(14.dp))
                            .padding(12.dp),
                    ) {
                        Text(e.optString("action"), color = StaffColors.ink, fontWeight = FontWeight.SemiBold)
                        Text("$who · ${e.optString("at")}", color = StaffColors.mute, fontSize = 13.sp)
                        if (detail.isNotBlank()) Text(detail, color = StaffColors.mute, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
