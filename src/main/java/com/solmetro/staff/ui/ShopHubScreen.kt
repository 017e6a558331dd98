/*
 * Shows the shop's landing page: a back arrow with a title, a hint line, and a stack of tappable
 * cards. Each card runs the callback for its destination. The screen holds no state of its own,
 * and navigation is left to the caller through the three callbacks.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmetro.staff.R

/** The shop's entry: products and inventory. */
@Composable
fun ShopHubScreen(
    onBack: () -> Unit,
    onOpenProducts: () -> Unit,
    onOpenInventory: () -> Unit,
) {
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
            Text(stringResource(R.string.shop_title), color = StaffColors.ink, fontWeight = FontWeight.Bold)
        }
        // The start padding of 12dp lines the hint up roughly with the title, which sits after the
        // icon button.
        Text(
            stringResource(R.string.shop_hint),
            color = StaffColors.mute,
            fontSize = 13.sp,
            modifier = Modifier.padding(start = 12.dp, end = 4.dp),
        )
        Spacer(Modifier.height(14.dp))
        // Each pair links a title string resource to its callback, and every pair becomes one
        // full-width card. To add a destination, add one pair here and one callback parameter.
        listOf(
            R.string.products_title to onOpenProducts,
            R.string.inventory_title to onOpenInventory,
        ).forEach { (title, onClick) ->
            Text(
                stringResource(title),
                color = StaffColors.ink,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .background(StaffColors.card, RoundedCornerShape(14.dp))
                    .clickable { onClick() }
                    .padding(18.dp),
            )
        }
    }
}
