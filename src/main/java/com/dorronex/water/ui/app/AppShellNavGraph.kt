/*
 * The app shell's destinations: the five tabs, and the screens opened from them (property and
 * meter detail, payouts, a statement for one property or meter, and the voluntary password change).
 */
package com.dorronex.water.ui.app

import android.net.Uri
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.dorronex.water.ui.auth.AuthViewModel
import com.dorronex.water.ui.auth.ChangePasswordScreen
import com.dorronex.water.ui.dashboard.DashboardScreen
import com.dorronex.water.ui.meters.MeterDetailScreen
import com.dorronex.water.ui.payouts.PayoutsScreen
import com.dorronex.water.ui.profile.AccountScreen
import com.dorronex.water.ui.properties.PropertiesScreen
import com.dorronex.water.ui.properties.PropertyDetailScreen

/** Routes of the screens outside the bottom bar; the tabs use [AppTab.route]. */
object AppRoutes {
    const val PROPERTY = "property/{id}"
    const val METER = "meter/{id}"
    const val PAYOUTS = "payouts"
    const val CHANGE_PASSWORD = "account/password"

    /** Statements opened for one subject; every argument is optional and defaults to "". */
    const val STATEMENT = "statement?scope={scope}&meter={meter}&pid={pid}&pname={pname}"

    fun property(id: String) = "property/${Uri.encode(id)}"
    fun meter(id: String) = "meter/${Uri.encode(id)}"

    /** The [STATEMENT] route for [scope] "property" (with [pid], [pname]) or "meter" (with [meter]). */
    fun statement(scope: String, meter: String = "", pid: String = "", pname: String = ""): String =
        listOf("scope" to scope, "meter" to meter, "pid" to pid, "pname" to pname)
            .filter { it.second.isNotEmpty() }
            .joinToString("&", prefix = "statement?") { (k, v) -> "$k=${Uri.encode(v)}" }
}

/** Hosts every destination of the app shell's NavHost. */
fun NavGraphBuilder.appShellNavGraph(navController: NavHostController, authViewModel: AuthViewModel) {
    val back: () -> Unit = { navController.popBackStack() }
    // Shortcuts from home switch tabs the way the bottom bar does.
    fun tab(tab: AppTab): () -> Unit = TabClick(AppTab.Home.route, tab, navController)

    composable(AppTab.Home.route) {
        DashboardScreen(
            onOpenPayments = tab(AppTab.Payments),
            onOpenProperties = tab(AppTab.Properties),
            onOpenPayouts = { navController.navigate(AppRoutes.PAYOUTS) },
            onOpenAccount = tab(AppTab.Account),
        )
    }
    composable(AppTab.Properties.route) {
        PropertiesScreen(onOpenProperty = { navController.navigate(AppRoutes.property(it)) })
    }
    composable(AppTab.Payments.route, content = AppShellDestinations.paymentsTab)
    composable(AppTab.Statements.route, content = AppShellDestinations.statementsTab)
    composable(
        AppRoutes.STATEMENT,
        arguments = listOf("scope", "meter", "pid", "pname").map { name ->
            navArgument(name) { type = NavType.StringType; defaultValue = "" }
        },
        content = AppShellDestinations.statement,
    )
    composable(AppTab.Account.route) {
        AccountScreen(
            authViewModel = authViewModel,
            onChangePassword = { navController.navigate(AppRoutes.CHANGE_PASSWORD) },
        )
    }
    composable(AppRoutes.PROPERTY, arguments = listOf(navArgument("id") { type = NavType.StringType })) { entry ->
        PropertyDetailScreen(
            propertyId = entry.arguments?.getString("id").orEmpty(),
            onBack = back,
            onOpenMeter = { navController.navigate(AppRoutes.meter(it)) },
            // Called with the property's id and name.
            onOpenStatement = { pid, pname ->
                navController.navigate(AppRoutes.statement("property", pid = pid, pname = pname))
            },
        )
    }
    composable(AppRoutes.METER, arguments = listOf(navArgument("id") { type = NavType.StringType })) { entry ->
        MeterDetailScreen(
            meterId = entry.arguments?.getString("id").orEmpty(),
            onBack = back,
            // Called with the meter number, which the statement is generated for.
            onOpenStatement = { number -> navController.navigate(AppRoutes.statement("meter", meter = number)) },
        )
    }
    composable(AppRoutes.PAYOUTS) { PayoutsScreen(onBack = back) }
    composable(AppRoutes.CHANGE_PASSWORD) {
        ChangePasswordScreen(vm = authViewModel, forced = false, onBack = back, onDone = back)
    }
}
