/*
 * Handles a bottom-tab click, navigating to the tab only when it differs from the route captured
 * at composition.
 */
package com.dorronex.water.ui.app

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

internal class TabClick(private val currentRoute: String?, private val tab: AppTab, private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        if (currentRoute != tab.route) {
            // Pops to the start destination saving state, then restoreState brings back state
            // earlier saved for this tab.
            navController.navigate(tab.route) {
                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
    }
}
