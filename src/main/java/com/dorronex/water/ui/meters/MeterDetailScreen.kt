/*
 * Shows one meter and lets the user edit it, driven by MeterDetailViewModel. The screen calls
 * vm.start for the given id, then redraws from the view model's ui state, choosing between a
 * spinner, an error banner or a scrolling list of cards. Label and price are typed into local
 * state seeded from the loaded meter, and only reach the view model when Save or Clear is pressed.
 * Status changes run in steps: requestToggle asks for a code, the view model sets otpOpen, and the
 * dialog then calls confirmToggle or cancelToggle. SaveFeedback and trimNum are small helpers for
 * showing save results and formatting the stored price.
 */
package com.dorronex.water.ui.meters

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FilePresent
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.dorronex.water.ui.components.AppCard
import com.dorronex.water.ui.components.BackBar
import com.dorronex.water.ui.components.ErrorBanner
import com.dorronex.water.ui.components.LoadingScreen
import com.dorronex.water.ui.components.OtpActionDialog
import com.dorronex.water.ui.components.TransactionRow
import com.dorronex.water.ui.theme.Primary
import com.dorronex.water.ui.theme.Spacing

/**
 * One meter: statement link, label, price, action alerts, activation behind an emailed code,
 * lifetime usage and purchases. [onOpenStatement] gets the meter number.
 */
@Composable
fun MeterDetailScreen(
    meterId: String,
    onBack: () -> Unit,
    onOpenStatement: (meterNumber: String) -> Unit,
    vm: MeterDetailViewModel = hiltViewModel(),
) {
    // Keyed on meterId, so start runs once per id and runs again only when the screen is reused
    // for a different meter, not on every recomposition.
    LaunchedEffect(meterId) { vm.start(meterId) }
    // Each new ui value from the view model recomposes the whole screen, including the dialog
    // below.
    val ui by vm.ui.collectAsState()
    val d = ui.data
    val meter = d?.meter

    // Local editable fields — hydrate from the meter once it loads.
    var price by remember(meter?.pricePerUnit) {
        // The key is the loaded price, so the text resets whenever the meter's stored price
        // changes, for example after a save reloads it. While the key stays the same, the user's
        // typing is kept. A stored 150.0 shows as "150", and a null price gives an empty field.
        mutableStateOf(meter?.pricePerUnit?.let { trimNum(it) } ?: "")
    }
    // Same seeding as price: if a save leaves the label unchanged, the key does not change and the
    // typed text stays as it is.
    var label by remember(meter?.label) { mutableStateOf(meter?.label ?: "") }

    Column(Modifier.fillMaxSize()) {
        // The title falls back to "Meter" while loading, on error, or whenever no meter is
        // present.
        BackBar(meter?.meterNumber ?: "Meter", onBack)

        // weight(1f) gives this box all the height left under the back bar, so the list scrolls
        // inside it.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Branch order matters: loading hides any error, and an error hides any stale meter.
            // If none of the branches match, the box stays empty.
            when {
                ui.loading -> LoadingScreen()
                ui.error != null -> Box(
                    Modifier.fillMaxSize().padding(Spacing.md),
                    contentAlignment = Alignment.Center
                ) { ErrorBanner(ui.error!!) }
                // A non-null meter means d is non-null too, so the item lambdas below read meter and
                // d without null checks.
                meter != null -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(Spacing.md),
                    verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    // Statement link
                    item {
                        // The whole card is the tap target, and it passes the meter number rather
                        // than meterId.
                        AppCard(
                            modifier = Modifier.clickable { onOpenStatement(meter.meterNumber) },
                            color = Primary.copy(alpha = 0.08f),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text("Open statement", style = MaterialTheme.typography.titleMedium)
                                    Text("Date-filtered usage, transactions and a PDF download.",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                                // The icon has no content description; the title text beside it
                                // carries the meaning.
                                Icon(Icons.Outlined.FilePresent, null,
                                    tint = Primary)
                            }
                        }
                    }

                    // Label
                    item {
                        AppCard {
                            Text("Custom label", style = MaterialTheme.typography.titleMedium)
                            Text("Shown in the app and on SMS alerts.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.height(Spacing.sm))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                OutlinedTextField(
                                    value = label, onValueChange = { label = it },
                                    singleLine = true,
                                    modifier = Modifier.weight(1f),
                                    label = { Text("Label") },
                                )
                                // savingLabel locks only this button; a price save runs on its own.
                                TextButton(
                                    enabled = !ui.savingLabel,
                                    onClick = { vm.saveLabel(label) },
                                ) { if (ui.savingLabel) CircularProgressIndicator(
                                    strokeWidth = 2.dp, modifier = Modifier.height(16.dp))
                                    else Text("Save") }
                            }
                            // When both are set, labelError is shown instead of labelMessage.
                            SaveFeedback(ui.labelMessage, ui.labelError)
                        }
                    }

                    // Price
                    item {
                        AppCard {
                            Text("Price per unit", style = MaterialTheme.typography.titleMedium)
                            Text("${meter.currency} per cubic metre → auto-fills the amount.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.height(Spacing.sm))
                            // Text that is not a number is flagged here and cannot be saved.
                            val priceValue = price.trim().toDoubleOrNull()
                            val priceInvalid = price.isNotBlank() && priceValue == null
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                OutlinedTextField(
                                    value = price, onValueChange = { price = it },
                                    singleLine = true,
                                    modifier = Modifier.weight(1f),
                                    label = { Text("Price (${meter.currency})") },
                                    isError = priceInvalid,
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                )
                                // Disabled whenever the text does not parse, so a blank or invalid
                                // field can never be saved. The onClick sends the Double parsed in
                                // this composition.
                                TextButton(
                                    enabled = !ui.savingPrice && priceValue != null,
                                    onClick = { vm.savePrice(priceValue) },
                                ) { Text("Save") }
                                // The field is emptied at once and null is sent, which clears the
                                // price. The button is disabled when the field is already empty, so
                                // clearing an empty field sends nothing.
                                TextButton(
                                    enabled = !ui.savingPrice && price.isNotEmpty(),
                                    onClick = { price = ""; vm.savePrice(null) },
                                ) { Text("Clear") }
                            }
                            // While the text is invalid, this local hint replaces any success or
                            // error left by an earlier save.
                            if (priceInvalid) SaveFeedback(null, "Enter a number, e.g. 150.")
                            else SaveFeedback(ui.priceMessage, ui.priceError)
                        }
                    }

                    // Action alerts
                    item {
                        AppCard {
                            Text("Action alerts", style = MaterialTheme.typography.titleMedium)
                            Text("Free SMS when a meter activates / deactivates / becomes low.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.height(Spacing.sm))
                            // Only the count of numbers is shown; an empty list reads "0 active
                            // number(s)".
                            Text("Recipients: ${meter.actionAlertPhones.size} active number(s).",
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }

                    // Activate / deactivate (OTP-gated)
                    item {
                        AppCard {
                            Text("Status", style = MaterialTheme.typography.titleMedium)
                            // The wording follows meter.active: an active meter is described as
                            // going "off" the grid, and an inactive one as going "on".
                            Text("Taking the meter ${if (meter.active) "off" else "on"} the grid stops "
                                    + ".hex accounts reachable from this meter and ripples to their "
                                    + "other meters. A verification code is required.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.height(Spacing.sm))
                            // Both buttons call the same requestToggle and differ only in text and
                            // colour. The dialog takes its direction from ui.nextStatus, not from
                            // this branch. Both are disabled while toggleBusy is set.
                            if (meter.active) {
                                TextButton(onClick = { vm.requestToggle() },
                                    enabled = !ui.toggleBusy) {
                                    Text("Deactivate meter…",
                                        color = MaterialTheme.colorScheme.error)
                                }
                            } else {
                                TextButton(onClick = { vm.requestToggle() },
                                    enabled = !ui.toggleBusy) {
                                    Text("Activate meter…",
                                        color = MaterialTheme.colorScheme.primary)
                                }
                            }
                        }
                    }

                    // Lifetime usage
                    item {
                        AppCard {
                            Text("Lifetime usage", style = MaterialTheme.typography.titleMedium)
                            // Two decimals throughout, so a consumed value of 3.456 shows "3.46
                            // m³". The whole if/else is the right side of the +, so the units part
                            // is added only when units is above zero.
                            Text("${"%.2f".format(d.lifetime.consumed)} m³" +
                                if (d.units > 0) " · Info Units total: ${"%.2f".format(d.units)}"
                                else "",
                                style = MaterialTheme.typography.bodySmall)
                            // d.meter is the same object as meter here, so the currency matches
                            // the one in the price card.
                            Text("Cost: ${d.meter.currency} ${"%.2f".format(d.lifetime.cost)}",
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }

                    // An empty list shows one placeholder item, never an empty section.
                    if (d.transactions.isEmpty()) {
                        item {
                            Text("No purchases yet.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    } else {
                        // Adds one row per transaction, in the order the list holds them.
                        items(d.transactions) { tx -> TransactionRow(tx) }
                    }
                }
            }
        }
    }
    // ---- OTP confirm modal for activate/deactivate ----
    if (ui.otpOpen) {
        // Only a nextStatus equal to "active", in any letter case, counts as activating. Any other
        // value, including null, gets the deactivation wording.
        val activating = ui.nextStatus.equals("active", ignoreCase = true)
        // The dialog is drawn outside the Column, so it shows over whatever branch is on screen.
        // The meter number is blank if no meter is loaded. Resend calls requestToggle again to get
        // a fresh code.
        OtpActionDialog(
            title = if (activating) "Confirm activation" else "Confirm deactivation",
            description = "Enter the code emailed to you to ${if (activating) "activate" else "deactivate"} "
                    + "meter ${meter?.meterNumber ?: ""}.",
            busy = ui.toggleBusy,
            error = ui.toggleError,
            confirmLabel = if (activating) "Activate meter" else "Deactivate meter",
            onSubmit = { vm.confirmToggle(it) },
            onDismiss = { vm.cancelToggle() },
            onResend = { vm.requestToggle() },
        )
    }
}

/** A save's outcome under its card: the error in the error colour, else the success message. */
@Composable
private fun SaveFeedback(message: String?, error: String?) {
    // The error takes priority over the message. When both are null, the function returns before
    // drawing anything, so no empty line is left under the card.
    val text = error ?: message ?: return
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = if (error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
    )
}

/** 100 -> "100", 12.5 -> "12.5" */
private fun trimNum(n: Double): String =
    if (n == n.toLong().toDouble()) n.toLong().toString() else n.toString()
