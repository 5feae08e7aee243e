package com.dorronex.water.ui.payments

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dorronex.water.ui.components.DorronexSecondaryButton
import com.dorronex.water.ui.theme.Spacing
import com.dorronex.water.ui.util.fmtDate
import java.util.Calendar
import java.util.TimeZone

/** Date range filter buttons, the count label and the clear-filter action. */
@Composable
internal fun LazyItemScope.PaymentsFilterBar(
    state: State<PaymentsViewModel.UiState>,
    model: PaymentsViewModel,
    context: Context,
    countLabel: String,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.Top
        ) {
            val uiState = state.value
            // The click handlers read state.value when clicked rather than the uiState snapshot,
            // so the picker opens on the latest value.
            DorronexSecondaryButton(
                uiState.fromMs?.let { "From ${fmtDate(it)}" } ?: "From date",
                PickFromDate(state, model, context),
                Modifier.weight(1.0f)
            )
            DorronexSecondaryButton(
                state.value.toMs?.let { "To ${fmtDate(it)}" } ?: "To date",
                PickToDate(state, model, context),
                Modifier.weight(1.0f)
            )
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = countLabel,
                modifier = Modifier.weight(1.0f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // Clear is shown only while some filter is set.
            if (state.value.anyFilter) {
                TextButton(onClick = { model.clearFilters() }) {
                    Text("Clear")
                }
            }
        }
    }
}

// Shows a date picker starting at the given day (or today) and reports the picked day in milliseconds.
internal fun pickDate(context: Context, initialMs: Long?, onPicked: (Long) -> Unit) {
    // Uses EAT, the zone fmtDate prints in; a null initialMs opens on today.
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("Africa/Nairobi"))
    if (initialMs != null) calendar.timeInMillis = initialMs
    // Month is zero-based in both Calendar and the dialog callback, so it passes through
    // unconverted.
    DatePickerDialog(
        context,
        { _, year, month, day ->
            calendar.set(year, month, day, 0, 0, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            // The reported value is midnight EAT starting the picked day, so a from-day starts the
            // range and the to-day plus one day ends it.
            onPicked(calendar.timeInMillis)
        },
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH)
    ).show()
}
