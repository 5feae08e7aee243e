/*
 * Renders the payments list from PaymentsViewModel's ui state. A title and search field sit above
 * a pull-to-refresh LazyColumn. Its first item is the filter bar, followed by a spinner, an error,
 * an empty message, or the rows with a paging footer. User actions go straight to the view model
 * (setTerm, refresh, reload, loadMore), and the list's scroll position drives paging through a
 * derived end-of-list flag. Tapping a row stores it in local state, which opens PaymentDetailSheet
 * until it is dismissed.
 */
package com.dorronex.water.ui.payments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.dorronex.water.data.api.TxnRow
import com.dorronex.water.push.AppLinks
import com.dorronex.water.ui.components.AppCard
import com.dorronex.water.ui.components.DorronexTextField
import com.dorronex.water.ui.components.EmptyState
import com.dorronex.water.ui.components.ErrorBanner
import com.dorronex.water.ui.components.PaymentDetailSheet
import com.dorronex.water.ui.components.ScreenTitle
import com.dorronex.water.ui.theme.Spacing
import com.dorronex.water.ui.util.cubicMetres
import com.dorronex.water.ui.util.fmtDateTime
import com.dorronex.water.ui.util.money
import kotlinx.coroutines.flow.drop

/**
 * Payments tab: every payment to the landlord's meters, newest first, with a debounced search,
 * From/To day filters, pull to refresh and paging as the end of the list comes into view. A payout
 * notification's tap bumps [AppLinks.paymentsRefresh], which refreshes the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaymentsScreen(vm: PaymentsViewModel = hiltViewModel()) {
    // The State holder itself is passed to PaymentsFilterBar, while ui is this composition's
    // snapshot of its value.
    val state = vm.ui.collectAsState()
    val ui = state.value
    val context = LocalContext.current
    val listState = rememberLazyListState()
    // A non-null value shows the detail sheet at the bottom of this function, and dismissing the
    // sheet sets it back to null.
    var picked by remember { mutableStateOf<TxnRow?>(null) }

    // The value present at the first composition is skipped: a fresh screen loads on its own.
    LaunchedEffect(vm) { AppLinks.paymentsRefresh.drop(1).collect { vm.refresh() } }

    // The next page loads once the last row is visible; after a failed page, only Retry loads it.
    val atEnd by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            // totalItemsCount counts every item, including the filter bar and any footer. With the
            // bar plus 20 rows there are 21 items, so atEnd becomes true once index 20 is visible.
            info.totalItemsCount > 0 && (info.visibleItemsInfo.lastOrNull()?.index ?: -1) >= info.totalItemsCount - 1
        }
    }
    // The row count and the loading flags are keys, so this effect re-runs after each page or
    // refresh lands. If the end is still visible because the list is short, the next page is
    // requested without any scrolling.
    LaunchedEffect(atEnd, ui.hasMore, ui.rows.size, ui.moreError, ui.loading, ui.refreshing) {
        if (atEnd && ui.moreError == null) vm.loadMore()
    }

    val n = ui.rows.size
    // Loading takes precedence over hasMore. When nothing more is pending, the label is "1
    // payment" for one row and "0 payments" or "3 payments" otherwise.
    val countLabel = when {
        ui.loading -> "Loading payments…"
        ui.hasMore -> "Showing the latest $n payments"
        else -> "$n payment${if (n == 1) "" else "s"}"
    }

    Column(Modifier.fillMaxSize()) {
        ScreenTitle("Payments", "Every payment made to your meters.", Modifier.padding(horizontal = Spacing.md, vertical = Spacing.xs))
        DorronexTextField(
            value = ui.term,
            onValueChange = vm::setTerm,
            label = "Search",
            modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.md),
            placeholder = "Name, phone, meter or M-PESA code",
            imeAction = ImeAction.Search,
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        )
        // weight(1f) lets the refreshable list take all the height left below the title and search
        // field.
        PullToRefreshBox(
            isRefreshing = ui.refreshing,
            onRefresh = { vm.refresh() },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(Spacing.md),
                verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                // The filter bar is item 0, so it scrolls with the list, and it counts toward the
                // atEnd arithmetic.
                item { PaymentsFilterBar(state, vm, context, countLabel) }
                when {
                    // The order of these checks matters. The spinner shows only while loading with
                    // no rows, and an error beats the empty message. During a reload that still
                    // has rows and no error, the old rows stay visible.
                    ui.loading && ui.rows.isEmpty() -> item { Spinner() }
                    ui.error != null -> item { ErrorBanner(ui.error, onRetry = { vm.reload() }) }
                    ui.rows.isEmpty() -> item {
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            // The empty message and the Clear filters button depend on anyFilter,
                            // so an unfiltered empty list offers nothing to clear.
                            EmptyState(if (ui.anyFilter) "No payments match these filters." else "No payments yet.", Icons.Outlined.Payments)
                            if (ui.anyFilter) TextButton(onClick = ClearFiltersAction(vm)) { Text("Clear filters") }
                        }
                    }
                    else -> {
                        // Keying rows by id keeps each row's identity across pages and refreshes.
                        // LazyColumn requires these keys to be unique and throws on a duplicate
                        // id.
                        items(ui.rows, key = { it.id }) { row -> PaymentRow(row) { picked = row } }
                        when {
                            // The footer shows either the paging spinner or the paging error. That
                            // error's Retry calls loadMore directly, since the effect above skips
                            // loading while moreError is set.
                            ui.loadingMore -> item { Spinner() }
                            ui.moreError != null -> item { ErrorBanner(ui.moreError, onRetry = { vm.loadMore() }) }
                        }
                    }
                }
            }
        }
    }

    picked?.let { p ->
        PaymentDetailSheet(
            amount = p.amount,
            payerName = p.payerName,
            payer = p.payer,
            ts = p.ts,
            propertyName = p.propertyName,
            meter = p.meter,
            units = p.units,
            token = p.token,
            receipt = p.receipt,
            onDismiss = { picked = null },
        )
    }
}

/** One payment: payer, meter and property, time and receipt on the left; amount and units on the right. */
@Composable
private fun PaymentRow(row: TxnRow, onClick: () -> Unit) {
    AppCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                // The title falls back from the name to the phone, then to "Unknown payer" when
                // both are blank.
                Text(row.payerName.ifBlank { row.payer.ifBlank { "Unknown payer" } }, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                // The phone gets its own line only when the name already took the title.
                if (row.payerName.isNotBlank() && row.payer.isNotBlank()) Secondary(row.payer)
                // A meter and a property give "Meter X · property". With neither, the joined
                // string is empty and Secondary draws nothing.
                Secondary(listOfNotNull(row.meter?.let { "Meter $it" }, row.propertyName.ifBlank { null }).joinToString(" · "))
                Secondary(fmtDateTime(row.ts))
                row.receipt?.takeIf { it.isNotBlank() }?.let { Secondary("M-PESA $it") }
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(money(row.amount), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
                cubicMetres(row.units)?.let { Secondary(it) }
            }
        }
    }
}

/**
 * Skips blank text, so an empty join leaves no blank line in the row.
 */
@Composable
private fun Secondary(text: String) {
    if (text.isNotBlank()) Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun Spinner() {
    // Fills the width and centres a small indicator, used both for the first load and for paging.
    Box(Modifier.fillMaxWidth().padding(Spacing.md), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp)
    }
}
