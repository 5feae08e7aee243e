/*
 * Renders the sign-in flow as four screens and picks one from the view model's state. AuthFlow
 * reads the screen from the authScreen field of the ui flow. Each screen keeps its field text in
 * remembered local state and passes those values to the view model only when a button is pressed.
 * The view model's state then drives the error banner, the loading spinners and which screen is
 * shown next. Every screen is wrapped in AuthScaffold for the shared icon, title and centred
 * layout.
 */
package com.dorronex.water.ui.auth

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorronex.water.ui.components.AuthBackdrop
import com.dorronex.water.ui.components.AppIcon
import com.dorronex.water.ui.components.ErrorBanner
import com.dorronex.water.ui.components.OTP_LENGTH
import com.dorronex.water.ui.components.OtpInput
import com.dorronex.water.ui.components.DorronexButton
import com.dorronex.water.ui.components.DorronexTextField
import com.dorronex.water.ui.theme.Spacing
import com.dorronex.water.util.WebLauncher

/**
 * Entry point for the flow. It recomposes whenever vm.ui emits, so only the view model moves the
 * user between screens; the screens never pick one themselves.
 */
@Composable
fun AuthFlow(vm: AuthViewModel) {
    val ui by vm.ui.collectAsState()
    // One screen per auth step.
    when (ui.authScreen) {
        // Moving to another branch removes the old screen from composition and drops its
        // remembered fields. For example, going from Verify2fa back to Login shows an empty email
        // and password.
        AuthViewModel.AuthScreen.Login -> LoginScreen(vm)
        AuthViewModel.AuthScreen.Verify2fa -> Verify2faScreen(vm)
        AuthViewModel.AuthScreen.Forgot -> ForgotScreen(vm)
        AuthViewModel.AuthScreen.Reset -> ResetScreen(vm)
    }
}

/**
 * Shared layout for every auth screen. The backdrop is drawn first and sits behind a scrolling
 * column, so the fields stay reachable on short screens or when the keyboard is open.
 */
@Composable
private fun AuthScaffold(title: String, subtitle: String, content: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center
    ) {
        AuthBackdrop()
        // Centre arrangement only matters when the content is shorter than the viewport. Taller
        // content simply scrolls from the top.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.xl),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // fillMaxWidth followed by widthIn caps the form width. On a wide tablet the form is
            // 420dp and centred; on a narrow phone it takes the full width inside the outer
            // padding.
            Column(
                Modifier.fillMaxWidth().widthIn(max = 420.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                AppIcon(68.dp)
                // Padding on an empty Spacer applies to all four sides, so the gap is twice
                // Spacing.xs tall.
                Spacer(Modifier.padding(Spacing.xs))
                Text(text = title, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center, fontWeight = FontWeight.SemiBold)
                Text(text = subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                Spacer(Modifier.padding(Spacing.md))
                content()
            }
        }
    }
}

/**
 * Email, password and the terms flag live only in this screen. They reach the view model only
 * through signin when Continue is pressed.
 */
@Composable
private fun LoginScreen(vm: AuthViewModel) {
    val ui by vm.ui.collectAsState()
    val ctx = LocalContext.current
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    AuthScaffold("Dorronex Water", "Sign in to manage your water meters.") {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
            DorronexTextField(value = email, onValueChange = { email = it }, label = "Email", placeholder = "you@example.com",
                keyboardType = KeyboardType.Email)
            DorronexTextField(value = password, onValueChange = { password = it }, label = "Password",
                placeholder = "Your password", isPassword = true,
                imeAction = ImeAction.Done)
            // ui.error is a single field shared by every screen. Any message the view model has
            // set shows here until the view model clears it.
            ui.error?.let { ErrorBanner(it) }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = agreed, onCheckedChange = { agreed = it })
                Text("I agree to the ", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Only the link text is clickable. It opens TERMS_URL with the current
                // composition's Context; the checkbox is the only control that changes agreed.
                Text("Terms and Conditions", style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { openTerms(ctx) })
            }
            // Continue stays disabled until the box is ticked, and the same flag is still passed
            // to signin.
            DorronexButton(text = "Continue", onClick = { vm.signin(email, password, agreed) },
                enabled = agreed, loading = ui.signingIn)
            // goToForgot is expected to change authScreen, which makes AuthFlow swap in
            // ForgotScreen and drop the typed email and password.
            TextButton(onClick = vm::goToForgot, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("Forgot password?", style = MaterialTheme.typography.labelMedium)
            }
            Text("We email you a 6 digit code to finish signing in.",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        }
    }
}

/**
 * Second sign-in step. The code typed here is checked by verify2fa against the address kept in
 * pendingEmail.
 */
@Composable
private fun Verify2faScreen(vm: AuthViewModel) {
    val ui by vm.ui.collectAsState()
    var code by remember { mutableStateOf("") }
    AuthScaffold("Enter your code", "We sent a 6 digit code to ${ui.pendingEmail}.") {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
            // A full code can submit from onCompleted as well as from the Verify button, so
            // verify2fa may run from either path.
            OtpInput(value = code, onValueChange = { code = it },
                isError = ui.error != null, onCompleted = { vm.verify2fa(code) })
            ui.error?.let { ErrorBanner(it) }
            // The button is enabled only at exactly OTP_LENGTH characters. A partly typed code can
            // still be sent through onCompleted only if OtpInput calls it early.
            DorronexButton(text = "Verify", onClick = { vm.verify2fa(code) },
                enabled = code.length == OTP_LENGTH, loading = ui.verifying)
            // Resend is clickable only while the state is Idle. During Sending and Sent it stays
            // disabled, and resendLabel shows the matching text.
            TextButton(onClick = vm::resend2fa, modifier = Modifier.align(Alignment.CenterHorizontally),
                enabled = ui.resend == AuthViewModel.ResendState.Idle) { Text(resendLabel(ui)) }
            // Leaving this screen discards the typed code, because code is remembered only while
            // this screen is composed.
            TextButton(onClick = vm::goToLogin, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("Back to sign in", style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * First step of a password reset. The email typed here goes to sendForgotCode, and the subtitle of
 * the next screen reads the address back from pendingEmail.
 */
@Composable
private fun ForgotScreen(vm: AuthViewModel) {
    val ui by vm.ui.collectAsState()
    var email by remember { mutableStateOf("") }
    AuthScaffold("Reset your password", "Enter your email and we'll send you a code.") {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
            DorronexTextField(value = email, onValueChange = { email = it }, label = "Email",
                placeholder = "you@example.com", keyboardType = KeyboardType.Email, imeAction = ImeAction.Done)
            ui.error?.let { ErrorBanner(it) }
            // Send code has no enabled check, so an empty email goes straight to sendForgotCode.
            DorronexButton(text = "Send code", onClick = { vm.sendForgotCode(email) }, loading = ui.sendingForgot)
            TextButton(onClick = vm::goToLogin, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("Back to sign in", style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * Last step of the reset. It collects the emailed code and the new password twice and sends all
 * three in one call.
 */
@Composable
private fun ResetScreen(vm: AuthViewModel) {
    val ui by vm.ui.collectAsState()
    var code by remember { mutableStateOf("") }
    var pw by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    AuthScaffold("Set a new password", "Enter the code we emailed to ${ui.pendingEmail}, then choose a new password.") {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
            // No onCompleted here, so a full code never submits on its own; the code is sent only
            // with the new password.
            OtpInput(value = code, onValueChange = { code = it }, isError = ui.error != null, autoFocus = false)
            // The placeholder gives a minimum length, but this screen checks neither the length
            // nor whether both passwords match. Any such check happens in resetPassword.
            DorronexTextField(value = pw, onValueChange = { pw = it }, label = "New password",
                placeholder = "At least 8 characters", isPassword = true)
            DorronexTextField(value = confirm, onValueChange = { confirm = it }, label = "Confirm new password",
                placeholder = "Re-enter new password", isPassword = true,
                imeAction = ImeAction.Done)
            ui.error?.let { ErrorBanner(it) }
            // There is no enabled flag, so the button can be pressed with an empty code or empty
            // passwords. Only loading blocks it while a reset is running.
            DorronexButton(text = "Update password", onClick = { vm.resetPassword(code, pw, confirm) },
                loading = ui.resettingPassword)
            TextButton(onClick = vm::goToLogin, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("Back to sign in", style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/** The web page with the terms and conditions, opened by the sign-in screen's "Terms and Conditions" link. */
private const val TERMS_URL = "https://water.example/terms"

/** Opens the terms and conditions in the browser. */
fun openTerms(context: Context) = WebLauncher.open(context, TERMS_URL)

/** The resend button's label for the code-resend state in [ui]. */
fun resendLabel(ui: AuthViewModel.UiState): String = when (ui.resend) {
    // As a when expression with no else, this compiles only while these three branches cover every
    // ResendState. A new state therefore needs a label here before the code builds.
    AuthViewModel.ResendState.Idle -> "Resend code"
    AuthViewModel.ResendState.Sending -> "Sending…"
    AuthViewModel.ResendState.Sent -> "Sent"
}
