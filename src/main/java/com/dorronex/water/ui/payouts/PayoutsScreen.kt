/*
 * Renders the payouts screen from the state exposed by PayoutsViewModel, recomposing whenever that
 * state changes. A back bar sits on top, and the area below shows a loading view, an error banner,
 * nothing, or a scrolling list, depending on the state. The list always starts with a header built
 * from the loaded data, followed by either an empty message or one card per payout row. Each card
 * shows the type, time and amount, then optional detail rows that appear only when their values
 * are present.
 */
package com.dorronex.water.ui.payouts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.hilt.navigation.compose.hiltViewModel
import com.dorronex.water.data.api.Payout
import com.dorronex.water.data.api.PayoutsResponse
import com.dorronex.water.ui.components.BackBar
import com.dorronex.water.ui.components.ErrorBanner
import com.dorronex.water.ui.components.KeyValueRow
import com.dorronex.water.ui.components.LoadingScreen
import com.dorronex.water.ui.components.WaterCard
import com.dorronex.water.ui.theme.Spacing
import com.dorronex.water.ui.util.fmtDateTime
import com.dorronex.water.ui.util.money
import com.dorronex.water.ui.util.payoutStatusLabel
import com.dorronex.water.ui.util.payoutTypeTitle

/** The payouts list with its header totals; [onBack] leaves the screen. */
@Composable
fun PayoutsScreen(onBack: () -> Unit, vm: PayoutsViewModel = hiltViewModel()) {
    // Each new ui value emitted by the view model triggers a recomposition of this screen.
    val ui by vm.ui.collectAsState()
    val d = ui.data
    Column(Modifier.fillMaxSize()) {
        BackBar("Payouts", onBack)
        // The weight lets this box take all the height left under the back bar.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Branch order matters: loading wins over error, and when there is no error and no
            // data, the area stays blank.
            when {
                ui.loading -> LoadingScreen()
                ui.error != null -> Box(Modifier.fillMaxSize().padding(Spacing.md), contentAlignment = Alignment.Center) {
                    // The non-null assertion is needed because ui is a delegated local, so the
                    // compiler cannot smart-cast ui.error after the null check.
                    ErrorBanner(ui.error!!)
                }
                d == null -> Unit
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(Spacing.md),
                    verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    // The header is added even when there are no rows.
                    item { PayoutsHeader(d) }
                    if (d.rows.isEmpty()) {
                        item { NoPayoutsMessage() }
                    } else {
                        // Keys from payoutKey must be unique within the list, or LazyColumn
                        // throws.
                        items(d.rows, key = { payoutKey(it) }) { PayoutCard(it) }
                    }
                }
            }
        }
    }
}

@Composable
private fun PayoutCard(p: Payout) {
    WaterCard {
        Column(Modifier.fillMaxWidth().padding(Spacing.md)) {
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text(payoutTypeTitle(p.type), style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
                    Text(fmtDateTime(p.ts), style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Text(money(p.amount), style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
            }
            HorizontalDivider(
                Modifier.padding(vertical = Spacing.xs),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.6f),
            )
            // An em dash stands in for a missing property name
            if (p.propertyName.isNotBlank() && p.propertyName != "—") {
                KeyValueRow("Property", p.propertyName)
            }
            // A null or blank meter drops the row.
            p.meter?.let { v -> if (v.isNotBlank()) KeyValueRow("Meter", v) }
            // A facilitation fee of zero still shows, unlike the transaction fee below.
            p.facilitationFee?.let { KeyValueRow("Facilitation fee", money(it)) }
            p.transactionFee?.let {
                // Only positive fees show, so a fee of 0 hides the row.
                if (it > 0) KeyValueRow("Transaction fee", money(it))
            }
            KeyValueRow(
                "Status",
                payoutStatusLabel(p).replaceFirstChar { ch -> ch.uppercase() },
            )
            // The code row appears whenever the reference is non-null.
            p.reference?.let { KeyValueRow("M-PESA code", it) }
            p.landlordPhone?.let { v -> if (v.isNotBlank()) KeyValueRow("Paid to", v) }
        }
    }
}

/** Totals over the listed payouts: how many, how much was paid out, and what is held. */
@Composable
private fun PayoutsHeader(d: PayoutsResponse) {
    WaterCard {
        Column(Modifier.fillMaxWidth().padding(Spacing.md)) {
            Text("Paid out", style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(money(d.paidTotal), style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
            HorizontalDivider(Modifier.padding(vertical = Spacing.xs))
            KeyValueRow("Payouts", d.count.toString())
            KeyValueRow("Held", money(d.held))
        }
    }
}

/** Shown when there are no payouts yet. */
@Composable
private fun NoPayoutsMessage() {
    Text(
        "No payouts yet. They appear here once collected money is paid out.",
        modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.md),
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** Lazy-list key of a payout: its id, or without one a composite of its time, type and amount. */
private fun payoutKey(p: Payout): Any = p.id.ifBlank { "${p.ts}|${p.type}|${p.amount}|${p.propertyId}" }
