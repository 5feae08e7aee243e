/*
 * Chooses which top-level screen to show from the auth view model's UI state, and cross-fades
 * between screens. The auth, change-password and app branches all receive the same AuthViewModel
 * instance, so they read and update one shared session state. The section is recomputed whenever
 * that state emits.
 */
package com.dorronex.water.ui.navigation

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import com.dorronex.water.ui.app.AppShell
import com.dorronex.water.ui.auth.AuthFlow
import com.dorronex.water.ui.auth.AuthViewModel
import com.dorronex.water.ui.auth.ChangePasswordScreen
import com.dorronex.water.ui.components.LoadingScreen

/**
 * Top-level flow controller. The session state machine (splash -> auth -> forced change -> app)
 * drives which branch is shown.
 */
@Composable
fun WaterNavHost() {
    val vm: AuthViewModel = hiltViewModel()
    val state by vm.ui.collectAsState()

    // Order matters: loading takes precedence over everything else, and mustChangePassword is
    // checked only once the user is signed in, so a signed-out user never lands on the
    // change-password screen.
    val section = when {
        state.loading -> Section.Splash
        !state.signedIn -> Section.Auth
        state.mustChangePassword -> Section.ForcedChangePassword
        else -> Section.App
    }

    // Cross-fade between top-level sections so login -> app feels like an animated transition.
    AnimatedContent(
        targetState = section,
        transitionSpec = { fadeIn() togetherWith fadeOut() },
        label = "water-section",
    ) { s ->
        when (s) {
            Section.Splash -> LoadingScreen(subtitle = "Loading your account…")
            Section.Auth -> AuthFlow(vm)
            Section.ForcedChangePassword -> ChangePasswordScreen(forced = true, vm = vm)
            Section.App -> AppShell(vm)
        }
    }
}
