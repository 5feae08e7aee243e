/*
 * Builds the app's top-level screen: on Android 13 and later it asks once for notification
 * permission, then creates the nav controller whose current route drives screen analytics, tab
 * highlighting and the NavHost. A shared AppLinks value can ask for the payments tab. The
 * deep-link effect clears that request, bumps a refresh counter and then navigates. Tab clicks go
 * through TabClick, which pops back to the start destination with saved state, as the deep-link
 * navigation also does.
 */
package com.dorronex.water.ui.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dorronex.water.push.AppLinks
import com.dorronex.water.ui.TrackerViewModel
import com.dorronex.water.ui.auth.AuthViewModel

/**
 * Bottom-navigation shell: a Scaffold with the tab bar around the app's NavHost.
 */
@Composable
fun AppShell(authViewModel: AuthViewModel, modifier: Modifier = Modifier) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
    // request entirely.
    if (Build.VERSION.SDK_INT >= 33) {
        val context = LocalContext.current
        val askNotifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
        // Keyed on Unit, so the check runs once when the shell enters composition, not on every
        // recomposition; the launcher's result is ignored.
        LaunchedEffect(Unit) {
            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            if (!granted) askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    val navController = rememberNavController()
    val backStack by navController.currentBackStackEntryAsState()
    // This is null until the NavHost reports its first destination, so the tracker may receive
    // null and no tab shows as selected.
    val currentRoute = backStack?.destination?.route

    // Screen-view analytics: one event per route change.
    val tracker = hiltViewModel<TrackerViewModel>().tracker
    LaunchedEffect(currentRoute) { tracker.screen(currentRoute) }

    // Deep link → switch to Payments and bump its refresh counter (consumed once).
    val open by AppLinks.openTab.collectAsState()
    // This reruns whenever the value changes. Resetting it to null first means a later link asking
    // for "payments" changes it again and is handled again.
    LaunchedEffect(open) {
        if (open == "payments") {
            AppLinks.openTab.value = null
            // The counter only grows, so each deep link gives observers a new value, even when
            // Payments is already shown.
            AppLinks.paymentsRefresh.value += 1
            navController.navigate(AppTab.Payments.route) {
                // Popping to the start destination with saved state keeps repeated links from
                // stacking copies; unlike TabClick, this does not set restoreState.
                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
            }
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                // Each composition makes a fresh TabClick per tab, capturing the currentRoute of
                // that moment.
                AppTab.bottomTabs.forEach { tab ->
                    NavigationBarItem(
                        selected = currentRoute == tab.route,
                        onClick = TabClick(currentRoute, tab, navController),
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
    ) { inner ->
        NavHost(
            navController = navController,
            startDestination = AppTab.start.route,
            modifier = Modifier.fillMaxSize().padding(inner),
        ) {
            appShellNavGraph(navController, authViewModel)
        }
    }
}
