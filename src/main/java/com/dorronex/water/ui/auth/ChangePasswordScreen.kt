/*
 * Renders a Compose form for changing a password, in one of two modes: a forced replacement of a
 * temporary password, or a voluntary change reached from the account area. The three field values
 * live in local remembered state, while the error message and the loading flag come from the view
 * model's ui flow. Submitting passes all three raw strings and onDone to vm.changePassword. The
 * screen does no checks of its own. The forced flag only switches texts and hides both ways back.
 */
package com.dorronex.water.ui.auth

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorronex.water.ui.components.AppIcon
import com.dorronex.water.ui.components.AuthBackdrop
import com.dorronex.water.ui.components.ErrorBanner
import com.dorronex.water.ui.components.DorronexButton
import com.dorronex.water.ui.components.DorronexTextField
import com.dorronex.water.ui.theme.Spacing

@Composable
fun ChangePasswordScreen(vm: AuthViewModel, forced: Boolean, onBack: () -> Unit = {}, onDone: () -> Unit = {}) {
    // collectAsState recomposes the screen on each new ui emission, so the error banner and the
    // button's loading state always show the latest view-model state.
    val ui by vm.ui.collectAsState()
    // The remember calls keep the values across recompositions but drop them if the screen leaves
    // composition. Nothing here clears them after a submit.
    var current by remember { mutableStateOf("") }; var pw by remember { mutableStateOf("") }; var confirm by remember { mutableStateOf("") }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.TopCenter) {
        AuthBackdrop()
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // In forced mode no back control is drawn, so submitting is the only exit this screen
            // offers; onBack then goes unused.
            if (!forced) {
                // widthIn(max = 420.dp) after fillMaxWidth lets the row span narrow screens but
                // stop at the form column's width on wide ones.
                Row(Modifier.fillMaxWidth().widthIn(max = 420.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Back") }
                    Text("Account", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // A Spacer has no content, so padding of Spacing.lg on every side gives it a height of
            // twice Spacing.lg.
            Spacer(Modifier.padding(Spacing.lg))
            Column(Modifier.fillMaxWidth().widthIn(max = 420.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                AppIcon(68.dp)
                Spacer(Modifier.padding(Spacing.xs))
                Text(if (forced) "Set your own password" else "Change your password", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center)
                Text(if (forced) "For security, please replace the temporary password you were given." else "Enter your current password, then choose a new one.",
                    style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center)
                Spacer(Modifier.padding(Spacing.md))
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
                    DorronexTextField(current, { current = it }, if (forced) "Current (temporary) password" else "Current password", isPassword = true)
                    DorronexTextField(pw, { pw = it }, "New password", isPassword = true, placeholder = "At least 8 characters")
                    DorronexTextField(confirm, { confirm = it }, "Confirm new password", isPassword = true, placeholder = "Re-enter new password", imeAction = ImeAction.Done)
                    // The banner appears whenever ui.error is non-null. Editing a field does not
                    // hide it here.
                    ui.error?.let { ErrorBanner(it) }
                    // The lambda reads the field values at click time. Empty or mismatched entries
                    // are sent as typed. Whether taps are ignored while ui.changingPassword is
                    // true depends on DorronexButton.
                    DorronexButton(if (forced) "Save password" else "Update password", loading = ui.changingPassword, onClick = { vm.changePassword(current, pw, confirm, onDone) })
                    // Cancel calls the same onBack as the arrow and is hidden in forced mode for
                    // the same reason.
                    if (!forced) TextButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("Cancel") }
                }
            }
        }
    }
}
