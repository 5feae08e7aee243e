package com.dorronex.water.ui.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.dorronex.water.ui.payments.PaymentsScreen
import com.dorronex.water.ui.statements.StatementsScreen

/** The content of the Payments and Statements tabs, and of a statement opened for one subject. */
object AppShellDestinations {
    internal var paymentsTab: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        PaymentsScreen()
    }

    /**
     * Unlike [statement], this opens StatementsScreen with no arguments, so the entry's arguments are
     * never read.
     */
    internal var statementsTab: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        StatementsScreen()
    }

    /**
     * A missing arguments bundle and a missing key both become an empty string, so
     * StatementsScreen always receives four non-null strings.
     */
    internal var statement: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
        // Pull nav args out of the back-stack entry, defaulting each to an empty string.
        val scope = entry.arguments?.getString("scope") ?: ""
        val meter = entry.arguments?.getString("meter") ?: ""
        val pid = entry.arguments?.getString("pid") ?: ""
        val pname = entry.arguments?.getString("pname") ?: ""
        StatementsScreen(scope, meter, pid, pname)
    }
}
