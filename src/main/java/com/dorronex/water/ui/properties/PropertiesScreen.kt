/*
 * Shows the landlord's property list with pull-to-refresh, picking a loading, error, empty or list
 * view from the view model's ui state. The screen collects vm.ui, sends refresh gestures back
 * through vm.refresh(), and gives each listed item to PropertyCard, which forwards a tap to
 * onOpenProperty. The view model owns the loading, refreshing, error and items values, and this
 * code only reads them.
 */
package com.dorronex.water.ui.properties

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import com.dorronex.water.data.api.PropertyListItem
import com.dorronex.water.ui.components.EmptyState
import com.dorronex.water.ui.components.ErrorBanner
import com.dorronex.water.ui.components.LoadingScreen
import com.dorronex.water.ui.components.ScreenTitle
import com.dorronex.water.ui.components.WaterCard
import com.dorronex.water.ui.theme.Spacing

/** Meters tab: the landlord's properties; tapping one opens it through [onOpenProperty] (its id). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PropertiesScreen(
    onOpenProperty: (String) -> Unit,
    vm: PropertiesViewModel = hiltViewModel(),
) {
    // Collecting as state makes the screen recompose whenever the view model emits a new ui value.
    val ui by vm.ui.collectAsState()
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
        ScreenTitle(
            "Meters",
            "Tap a property to see its meters.",
            Modifier.padding(horizontal = Spacing.md, vertical = Spacing.xs),
        )
        // weight(1f) gives the refresh box all the height left under the title, so the indicator
        // and content fill the rest of the column.
        PullToRefreshBox(
            isRefreshing = ui.refreshing,
            onRefresh = { vm.refresh() },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            // Branch order sets priority: loading wins over an error, and an error wins over an
            // empty list, so a failed load with no items shows the error rather than the empty
            // state.
            when {
                ui.loading -> LoadingScreen()
                // The verticalScroll wrapper lets the pull gesture reach PullToRefreshBox even
                // though the banner itself does not scroll.
                ui.error != null ->
                    Box(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.md),
                        contentAlignment = Alignment.Center,
                    ) { ErrorBanner(ui.error!!) }
                // The same scrollable wrapper as the error case keeps pull-to-refresh working when
                // the list is empty.
                ui.items.isEmpty() ->
                    Box(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                        contentAlignment = Alignment.Center,
                    ) {
                        EmptyState("No properties yet.", Icons.Outlined.Apartment)
                    }
                else -> {
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(Spacing.md),
                        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                    ) {
                        // Keying by id ties each card's remembered state to its property when a
                        // refresh reorders or changes the list.
                        items(ui.items, key = { it.id }) { p -> PropertyCard(p, onOpenProperty) }
                    }
                }
            }
        }
    }
}

/** One property card; a tap hands its id to [onOpenProperty]. */
@Composable
private fun PropertyCard(item: PropertyListItem, onOpenProperty: (String) -> Unit) {
    // remember keeps one click handler per item and callback pair, so clickable gets the same
    // instance across recompositions until either input changes.
    val open = remember(item, onOpenProperty) { OpenPropertyAction(onOpenProperty, item) }
    // The content is rebuilt only when the item changes and is invoked as a composable inside the
    // clickable box.
    val content = remember(item) { PropertyItemContent(item) }
    // Clickable inside the card, so the ripple keeps to its rounded corners.
    WaterCard { Box(Modifier.clickable(onClick = open)) { content() } }
}
