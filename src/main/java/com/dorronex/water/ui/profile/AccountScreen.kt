package com.dorronex.water.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import com.dorronex.water.ui.auth.AuthViewModel
import com.dorronex.water.ui.components.ConfirmDialog
import com.dorronex.water.ui.components.OtpActionDialog
import com.dorronex.water.ui.components.ScreenTitle
import com.dorronex.water.ui.theme.Shapes
import com.dorronex.water.ui.theme.Spacing

// --- Root ---

@Composable
fun AccountScreen(
    authViewModel: AuthViewModel,
    onChangePassword: () -> Unit,
    vm: ProfileViewModel = hiltViewModel(),
) {
    val ui by vm.ui.collectAsState()
    val auth by authViewModel.ui.collectAsState()
    val d = ui.data
    val context = LocalContext.current
    var confirmSignOut by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize(),
    ) {
        ScreenTitle("Account", modifier = Modifier.padding(horizontal = Spacing.md, vertical = Spacing.xs))

        // weight(1f) gives the list only the height left under the title, so the list scrolls
        // while the title stays fixed.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(Spacing.md),
                verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                item { AccountSummary(d, auth) }
                item { ChangePasswordRow(onChangePassword) }
                item {
                    AccountActions(vm, context, ui)
                }
                // Each banner is added as a list item only while its error is non-null, so it
                // scrolls with the content.
                ui.tariffError?.let { item { TariffErrorBanner(ui) } }
                ui.error?.let { item { ErrorBanner(ui) } }
                // d is null until profile data loads; the header, rows and footer appear only
                // together, and only when there is at least one property.
                if (d != null && d.properties.isNotEmpty()) {
                    item { PropertiesHeader() }
                    items(d.properties) { property ->
                        PropertyRow(property, vm)
                    }
                    item { PropertiesFooter() }
                }
                item { SignOutRow(auth, onSignOut = { confirmSignOut = true }) }
            }

        }
    }

    // Drawn after the Column so the dialog sits above the whole screen.
    if (confirmSignOut) {
        ConfirmDialog(
            title = "Sign out?",
            body = "You'll need to sign in again to manage your water meters.",
            confirmLabel = "Sign out",
            onConfirm = { confirmSignOut = false; authViewModel.signOut() },
            onDismiss = { confirmSignOut = false },
            destructive = true,
        )
    }

    // Payout number change dialog, with an email-OTP gate to confirm the change.
    val pf = ui.payout
    // The stage only decides which dialog to show; nothing is drawn until the payout flow is
    // opened.
    if (pf.open) {
        when (pf.stage) {
            // While a payout request is in flight, back presses and outside taps are ignored so
            // the edit dialog stays open until the request settles.
            ProfileViewModel.PayoutStage.Edit -> Dialog(onDismissRequest = { if (!pf.busy) vm.cancelPayout() }) {
                Surface(shape = RoundedCornerShape(Shapes.lg), color = Color.White, tonalElevation = 0.dp) {
                    PayoutEditContent(pf, vm)
                }
            }
            ProfileViewModel.PayoutStage.Otp -> OtpActionDialog(
                title = "Confirm payout number",
                body = "Enter the code emailed to you to change the payout number to ${pf.number}.",
                busy = pf.busy,
                error = pf.error,
                actionLabel = "Change number",
                onAction = { code -> vm.confirmPayout(code) },
                onDismiss = { vm.cancelPayout() },
                onResend = { vm.sendPayoutCode() },
            )
            else -> Unit
        }
    }
}

// --- Section label ---

@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.padding(top = Spacing.sm),
    )
}
