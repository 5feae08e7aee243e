/*
 * Builds the account screen from two view models: the profile view model's UI state drives the
 * profile summary, the tariff download, the payout numbers, the meters and both code-confirmation
 * dialogs, while the auth view model's state supplies the session name, email and sign-out
 * progress. Rows never change data themselves. They call view-model methods, and the dialogs below
 * the list appear or close as the resulting `ui.payout` and `ui.meter` state changes. The payout
 * change runs in two stages, first editing the number and then entering the emailed code. Sign-out
 * confirmation is held in a local flag, not in either view model.
 */
package com.dorronex.water.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import com.dorronex.water.data.api.ProfileResponse
import com.dorronex.water.ui.auth.AuthViewModel
import com.dorronex.water.ui.components.AppCard
import com.dorronex.water.ui.components.ConfirmDialog
import com.dorronex.water.ui.components.DorronexButton
import com.dorronex.water.ui.components.DorronexTextField
import com.dorronex.water.ui.components.ErrorBanner
import com.dorronex.water.ui.components.KeyValueRow
import com.dorronex.water.ui.components.OtpActionDialog
import com.dorronex.water.ui.components.ScreenTitle
import com.dorronex.water.ui.theme.Shapes
import com.dorronex.water.ui.theme.Spacing
import com.dorronex.water.ui.util.saveToDownloads

// --- Root ---

@Composable
fun AccountScreen(
    authViewModel: AuthViewModel,
    onChangePassword: () -> Unit,
    vm: ProfileViewModel = hiltViewModel(),
) {
    // Collecting both flows as state makes every emission recompose the screen, so the list and
    // dialogs always reflect the latest view-model state.
    val ui by vm.ui.collectAsState()
    val auth by authViewModel.ui.collectAsState()
    // The profile is null until it loads; the summary falls back to session data and the property
    // and meter sections stay hidden while it is null.
    val d = ui.data
    val context = LocalContext.current
    // Held with `remember`, not `rememberSaveable`, so an open sign-out confirmation is lost if
    // the composition is recreated.
    var confirmSignOut by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize(),
    ) {
        ScreenTitle("Account", modifier = Modifier.padding(horizontal = Spacing.md, vertical = Spacing.xs))

        // The weight gives the list all height left under the title, so only the list scrolls and
        // the title stays fixed.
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
                // Each banner is added as a list item only while its error is non-null, so
                // clearing the error removes the item.
                ui.tariffError?.let { item { TariffErrorBanner(ui) } }
                ui.error?.let { item { ProfileErrorBanner(ui) } }
                // The header and footer are added only together with at least one property row, so
                // an empty list shows no payout section at all.
                if (d != null && d.properties.isNotEmpty()) {
                    item { PropertiesHeader() }
                    items(d.properties) { property ->
                        PropertyRow(property, vm)
                    }
                    item { PropertiesFooter() }
                }
                // The profile's meters, each with an Activate/Deactivate action behind an emailed code.
                if (d != null && d.meters.isNotEmpty()) {
                    item { SectionLabel("Meters") }
                    items(d.meters) { meter -> MeterToggleRow(meter, vm) }
                }
                // Tapping only raises the confirmation flag; the sign-out itself runs from the
                // dialog's confirm action.
                item { SignOutRow(auth, onSignOut = { confirmSignOut = true }) }
            }

        }
    }

    // Drawn outside the Column so the dialog overlays the whole screen rather than taking a list
    // slot.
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
    if (pf.open) {
        // The stage picks the dialog: Edit shows the number form, Otp shows the code entry. Both
        // share the same `pf` fields.
        when (pf.stage) {
            // Outside taps and back are ignored while a request is busy, so an in-flight send
            // cannot be abandoned by dismissing; the Cancel button is disabled the same way.
            ProfileViewModel.PayoutStage.Edit -> Dialog(onDismissRequest = { if (!pf.busy) vm.cancelPayout() }) {
                Surface(shape = RoundedCornerShape(Shapes.lg), color = Color.White, tonalElevation = 0.dp) {
                    PayoutEditContent(pf, vm)
                }
            }
            // Resend re-runs `sendPayoutCode()`, the same call the Edit stage's "Send code" makes,
            // so it uses the number still held in `pf.number`.
            ProfileViewModel.PayoutStage.Otp -> OtpActionDialog(
                title = "Confirm payout number",
                description = "Enter the code emailed to you to change the payout number to ${pf.number}.",
                busy = pf.busy,
                error = pf.error,
                confirmLabel = "Change number",
                onSubmit = { code -> vm.confirmPayout(code) },
                onDismiss = { vm.cancelPayout() },
                onResend = { vm.sendPayoutCode() },
            )
        }
    }

    // Meter activate/deactivate: the code request starts on the row's action, the dialog confirms.
    val mf = ui.meter
    if (mf.open) {
        // The target status is matched case-insensitively. For example, "ACTIVE" becomes
        // "Activate". Any other value, such as "suspended", gives an empty verb, and then the
        // title reads "Confirm meter change", the text says "change the status of meter …" and the
        // button says "Confirm".
        val verb = when (mf.nextStatus.lowercase()) { "active" -> "Activate"; "inactive" -> "Deactivate"; else -> "" }
        OtpActionDialog(
            title = if (verb.isBlank()) "Confirm meter change" else "$verb meter",
            description = "Enter the code emailed to you to ${verb.ifBlank { "change the status of" }.lowercase()} meter ${mf.meterNumber}.",
            busy = mf.busy,
            error = mf.error,
            confirmLabel = verb.ifBlank { "Confirm" },
            onSubmit = { code -> vm.confirmMeter(code) },
            onDismiss = { vm.cancelMeter() },
            onResend = { vm.resendMeter() },
        )
    }
}

// --- Section label ---

@Composable
private fun SectionLabel(text: String) {
    // The top padding separates each labelled section from the card above it, since the list
    // spacing alone is small.
    Text(
        text,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.padding(top = Spacing.sm),
    )
}

// --- Summary and actions ---

/** Who is signed in: the profile's name, email and phone, or the session's name and email until it loads. */
@Composable
private fun AccountSummary(d: ProfileResponse?, auth: AuthViewModel.UiState) {
    AppCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.xxs)) {
            // A blank profile name counts as missing and falls back to the session name, and if
            // that is also blank the card shows "Your account". Email follows the same chain, and
            // its row is skipped when both sources are blank.
            Text(d?.name?.ifBlank { null } ?: auth.name.ifBlank { "Your account" }, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            (d?.email?.ifBlank { null } ?: auth.email).takeIf { it.isNotBlank() }?.let { KeyValueRow("Email", it) }
            // Phone has no session fallback, so it shows only after the profile loads with a
            // non-blank phone.
            d?.phone?.takeIf { it.isNotBlank() }?.let { KeyValueRow("Phone", it) }
        }
    }
}

/** Opens the change-password screen. */
@Composable
private fun ChangePasswordRow(onChangePassword: () -> Unit) {
    // The clickable modifier covers the whole card, not just the text or arrow.
    AppCard(Modifier.fillMaxWidth().clickable(onClick = onChangePassword)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Text("Change password", Modifier.weight(1f).padding(start = Spacing.sm), style = MaterialTheme.typography.bodyLarge)
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
        }
    }
}

/** Fetches the tariff PDF and saves it to Downloads, reporting the result in a toast. */
private fun downloadTariffPdf(vm: ProfileViewModel, context: Context) = vm.downloadTariff { bytes ->
    val ok = saveToDownloads(context, "water-charges.pdf", "application/pdf", bytes)
    // `saveToDownloads` reports success as a Boolean, and only that result chooses the toast text.
    // Failures of the fetch itself are not reported here.
    Toast.makeText(context, if (ok) "Saved to Downloads: water-charges.pdf" else "Could not save the file.", Toast.LENGTH_LONG).show()
}

/** The water charges (tariff) PDF download; the button spins while the download runs. */
@Composable
private fun AccountActions(vm: ProfileViewModel, context: Context, ui: ProfileViewModel.UiState) {
    SectionLabel("Documents")
    // Disabling the button while `tariffBusy` is set keeps a second download from starting before
    // the first finishes.
    DorronexButton(
        text = if (ui.tariffBusy) "Downloading…" else "Download water charges (PDF)",
        onClick = { downloadTariffPdf(vm, context) },
        modifier = Modifier.fillMaxWidth().padding(top = Spacing.xs),
        enabled = !ui.tariffBusy,
        loading = ui.tariffBusy,
        icon = { Icon(Icons.Filled.Description, contentDescription = null) },
    )
}

/**
 * The tariff download's error with Retry and Dismiss. [vm] defaults to the screen's own
 * ProfileViewModel (the same owner's instance).
 */
@Composable
private fun TariffErrorBanner(ui: ProfileViewModel.UiState, vm: ProfileViewModel = hiltViewModel()) {
    // The context is read here because the retry lambda runs outside composition and needs it for
    // saving and the toast.
    val context = LocalContext.current
    // The caller already checks `tariffError`, but this early return keeps the banner empty if it
    // is composed without an error.
    val message = ui.tariffError ?: return
    Column(horizontalAlignment = Alignment.End) {
        // Retry runs the same fetch, save and toast path as the main button.
        ErrorBanner("Couldn't download the water charges. $message", onRetry = { downloadTariffPdf(vm, context) })
        TextButton(onClick = { vm.clearTariffError() }) { Text("Dismiss") }
    }
}

/** The profile load error, with a retry; [vm] defaults to the screen's own ProfileViewModel. */
@Composable
private fun ProfileErrorBanner(ui: ProfileViewModel.UiState, vm: ProfileViewModel = hiltViewModel()) {
    // Retry reloads the whole profile through `vm.load()`.
    ui.error?.let { ErrorBanner(it, onRetry = { vm.load() }) }
}

// --- Properties and payout numbers ---

@Composable
private fun PropertiesHeader() {
    SectionLabel("Payout numbers")
    Text("The M-PESA number each property's payouts are sent to.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** A property with its payout number and a Change action opening the payout-number dialog. */
@Composable
private fun PropertyRow(property: ProfileResponse.ProfileProperty, vm: ProfileViewModel) {
    AppCard(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(property.name.ifBlank { "Property" }, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                // A blank payout number shows a placeholder instead of an empty line.
                Text(property.payoutNumber.ifBlank { "No payout number" }, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The property's id, name and current number are passed. The edit dialog then shows
            // `pf.propName` in its text and `pf.number` in the field.
            TextButton(onClick = { vm.openPayout(property.id, property.name, property.payoutNumber) }) { Text("Change") }
        }
    }
}

@Composable
private fun PropertiesFooter() {
    Text("A new payout number takes effect once you confirm it with the code we email you.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Edit stage of the payout-number change: the number, then "Send code" asks for the emailed code. */
@Composable
private fun PayoutEditContent(pf: ProfileViewModel.PayoutFlow, vm: ProfileViewModel) {
    Column(Modifier.fillMaxWidth().padding(Spacing.xl), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        Text("Change payout number", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text("Payouts for ${pf.propName} will go to this M-PESA number.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        DorronexTextField(
            value = pf.number,
            onValueChange = { vm.setPayoutNumber(it) },
            label = "Payout number",
            modifier = Modifier.fillMaxWidth(),
            placeholder = "e.g. 0712345678",
            keyboardType = KeyboardType.Phone,
            imeAction = ImeAction.Done,
        )
        // Errors from sending the code appear under the field, and the dialog stays open.
        pf.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { vm.cancelPayout() }, enabled = !pf.busy) { Text("Cancel") }
            // Sending needs only a non-blank number and no request in flight; any format check
            // happens outside this screen.
            DorronexButton(text = "Send code", onClick = { vm.sendPayoutCode() }, enabled = pf.number.isNotBlank() && !pf.busy, loading = pf.busy)
        }
    }
}

// --- Meters ---

/** A meter with its status and the Activate/Deactivate action, which requests the emailed code. */
@Composable
private fun MeterToggleRow(meter: ProfileResponse.ProfileMeter, vm: ProfileViewModel) {
    // The status is compared exactly and case-sensitively, so any other value, including "Active",
    // counts as inactive here.
    val active = meter.status == "active"
    AppCard(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // When a meter has no label, its number serves as the title.
                Text(meter.label.ifBlank { meter.meterNumber }, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                // Blank parts are dropped and duplicates removed. For example, number "M-1" with
                // property "Block A" gives "M-1 · Block A", and a property name equal to the
                // number gives just "M-1".
                Text(listOf(meter.meterNumber, meter.propertyName).filter { it.isNotBlank() }.distinct().joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Only the first character is capitalised, so "inactive" shows as "Inactive"; the
                // color follows the `active` check above.
                Text(meter.status.replaceFirstChar { it.uppercase() }, style = MaterialTheme.typography.labelMedium, color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
            }
            // The button label comes from the current status, but only the meter's id and number
            // are passed. The target status shown in the dialog is held as `nextStatus` in the
            // view model.
            TextButton(onClick = { vm.startMeterToggle(meter.id, meter.meterNumber) }) { Text(if (active) "Deactivate" else "Activate") }
        }
    }
}

// --- Sign out ---

/** The sign-out button; it reads "Signing out…" and is disabled while the sign-out runs. */
@Composable
private fun SignOutRow(auth: AuthViewModel.UiState, onSignOut: () -> Unit) {
    OutlinedButton(
        onClick = onSignOut,
        modifier = Modifier.fillMaxWidth().padding(top = Spacing.md),
        enabled = !auth.signingOut,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
    ) {
        Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null)
        Text(if (auth.signingOut) "Signing out…" else "Sign out", Modifier.padding(start = Spacing.sm))
    }
}
