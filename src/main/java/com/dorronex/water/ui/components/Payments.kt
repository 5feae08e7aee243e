/*
 * Compose pieces that show payments. PaymentDetailSheet lays out one payment in a fully expanded
 * modal bottom sheet, and TransactionRow shows one meter purchase inside a WaterCard. Both pass
 * their token and receipt to the private CopyRow, which pairs the value with a CopyButton.
 * Optional fields that are blank or null are left out instead of shown empty. Amounts, times and
 * units are formatted by the shared money, fmtDateTime and cubicMetres helpers.
 */
package com.dorronex.water.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.dorronex.water.data.api.MeterDetailResponse
import com.dorronex.water.ui.theme.Spacing
import com.dorronex.water.ui.util.cubicMetres
import com.dorronex.water.ui.util.fmtDateTime
import com.dorronex.water.ui.util.money

/**
 * A bottom sheet with one payment's details: amount, payer, time, property, meter and units, and
 * the token and receipt, each with a copy button. Absent or blank values are left out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaymentDetailSheet(
    amount: Double,
    payerName: String,
    payer: String,
    ts: Long,
    propertyName: String,
    meter: String?,
    units: Double?,
    token: String?,
    receipt: String?,
    onDismiss: () -> Unit,
) {
    // Dismissal reaches the caller only through onDismiss, and the sheet stays up for as long as
    // the caller keeps composing it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(start = Spacing.lg, end = Spacing.lg, bottom = Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            Text("Payment", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(money(amount), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
            HorizontalDivider(Modifier.padding(vertical = Spacing.xs))
            // payerName and payer are non-null Strings, so only blankness is checked here. The
            // Time row has no check and always shows.
            if (payerName.isNotBlank()) KeyValueRow("Payer", payerName)
            if (payer.isNotBlank()) KeyValueRow("Phone", payer)
            KeyValueRow("Time", fmtDateTime(ts))
            if (propertyName.isNotBlank()) KeyValueRow("Property", propertyName)
            // takeIf turns a blank value into null, so a null meter and a blank one both skip the
            // row.
            meter?.takeIf { it.isNotBlank() }?.let { KeyValueRow("Meter", it) }
            // The Units row appears only when cubicMetres returns a string for the value.
            cubicMetres(units)?.let { KeyValueRow("Units", it) }
            // Token and receipt use CopyRow instead of KeyValueRow so each value comes with its
            // own copy button.
            token?.takeIf { it.isNotBlank() }?.let { CopyRow("Token", it) }
            receipt?.takeIf { it.isNotBlank() }?.let { CopyRow("Receipt", it) }
        }
    }
}

/** One purchase on a meter: payer, time, amount and units, then its token and receipt. */
@Composable
fun TransactionRow(tx: MeterDetailResponse.MeterTxn) {
    WaterCard {
        Column(Modifier.fillMaxWidth().padding(Spacing.md)) {
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    // The title falls back to the phone when the name is blank.
                    Text(
                        tx.payerName.ifBlank { tx.payer },
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    // The subtitle is the time, and ' · ' plus the phone is added only when the
                    // name filled the title, so the phone never appears twice. With a blank name
                    // the subtitle is just the time.
                    Text(
                        listOfNotNull(fmtDateTime(tx.ts), tx.payer.takeIf { tx.payerName.isNotBlank() && it.isNotBlank() })
                            .joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(money(tx.amount), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                    cubicMetres(tx.units)?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            // Token and receipt sit below the header row at full width, and each is left out when
            // null or blank.
            tx.token?.takeIf { it.isNotBlank() }?.let { CopyRow("Token", it) }
            tx.receipt?.takeIf { it.isNotBlank() }?.let { CopyRow("Receipt", it) }
        }
    }
}

/** A labelled value with a [CopyButton] that copies it. */
@Composable
private fun CopyRow(label: String, value: String) {
    // The weighted column gets only the width left after the button, so a long value wraps instead
    // of pushing the button off the row.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
        }
        // The second argument is built from the label, for example "Token copied".
        CopyButton(value, "$label copied")
    }
}
