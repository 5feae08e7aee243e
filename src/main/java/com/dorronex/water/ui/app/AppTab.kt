/*
 * Pairs each top-level destination with a route string, a bottom-bar label and an outlined icon;
 * the companion names the start tab and the bar's tabs.
 */
package com.dorronex.water.ui.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.ui.graphics.vector.ImageVector

/** The five top-level app destinations. */
enum class AppTab(val route: String, val label: String, val icon: ImageVector) {
    Home("home", "Home", Icons.Outlined.Home),
    /**
     * Route and label differ here: the route stays "properties" while the bar shows "Meters".
     */
    Properties("properties", "Meters", Icons.Outlined.Speed),
    Payments("payments", "Payments", Icons.Outlined.Payments),
    Statements("statements", "Statements", Icons.Outlined.Description),
    Account("account", "Account", Icons.Outlined.Person);

    /**
     * bottomTabs is every entry, so reordering these constants reorders the bar.
     */
    companion object {
        val start = Home

        /** The tabs of the bottom bar, in display order. */
        val bottomTabs: List<AppTab> = entries
    }
}
