/*
 * Draws one upcoming payout as a composable row, with the name and daily payout time stacked on
 * the left and the pending amount, formatted by money, on the right. The class is itself a
 * @Composable () -> Unit, so it can be passed wherever such a content slot is expected. It reads
 * only the payout given at construction and holds no state of its own.
 */
package com.dorronex.water.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.dorronex.water.data.api.DashboardResponse
import com.dorronex.water.ui.theme.Spacing
import com.dorronex.water.ui.util.money

internal class UpcomingPayoutContent(private val payout: DashboardResponse.UpcomingPayout) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(modifier = Modifier.fillMaxWidth().padding(Spacing.md), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {

            // weight(1f) gives this column all the width the amount leaves free, which pushes the
            // amount to the row's end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

                Text(text = payout.name, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)

                // payoutTime is appended exactly as stored, with no formatting.
                Text(
                        text = "Pays daily at " + payout.payoutTime,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Text(
                    text = money(payout.pending),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
