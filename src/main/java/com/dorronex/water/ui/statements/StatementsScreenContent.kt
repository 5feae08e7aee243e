/*
 * Renders a statement form whose state is all hoisted: the caller owns every MutableState and this
 * composable only reads and writes them. The scope string picks which branch is shown, "property"
 * or anything else. A date row keeps epoch-millisecond bounds in fromMs and toMs. The final button
 * sends the chosen id and both dates, converted by ymd, to vm.generate. The ui state supplies
 * picker and generation errors and the generating flag, and a retry calls vm.loadPickers.
 */
package com.dorronex.water.ui.statements

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dorronex.water.ui.components.ErrorBanner
import com.dorronex.water.ui.components.DorronexButton
import com.dorronex.water.ui.components.DorronexSecondaryButton
import com.dorronex.water.ui.components.DorronexTextField
import com.dorronex.water.ui.theme.Spacing
import com.dorronex.water.ui.util.fmtDate
import java.util.Calendar

// Statement request form: pick a property or a meter, a date range, then ask for the statement.
@Composable
internal fun StatementsScreenContent(
    scope: MutableState<String>,
    propName: MutableState<String>,
    vm: StatementsViewModel,
    ui: State<StatementsViewModel.UiState>,
    menuOpen: MutableState<Boolean>,
    meterNumber: MutableState<String>,
    fromMs: MutableState<Long>,
    context: Context,
    toMs: MutableState<Long>,
    propId: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // Each chip's click lambda is wrapped in remember, so the same instance is kept across
            // recompositions. Selection compares scope against literal strings, so any value other
            // than the two literals leaves both chips unselected and takes the meter branch.
            ScopeChip("Property", scope.value == "property", modifier = Modifier.weight(1f), onClick = remember { { scope.value = "property" } })
            ScopeChip("Meter", scope.value == "meter", modifier = Modifier.weight(1f), onClick = remember { { scope.value = "meter" } })
        }
        if (scope.value == "property") {
            Box(modifier = Modifier.fillMaxWidth()) {
                // A blank or whitespace-only propName shows the prompt. Clicking only sets
                // menuOpen to true, and this composable never writes propName or propId.
                DorronexSecondaryButton(
                    label = if (propName.value.isBlank()) {
                        "Choose a property"
                    } else {
                        propName.value
                    },
                    onClick = { menuOpen.value = true },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The arrow is overlaid on the button's right end inside the Box. A null
                // contentDescription marks it as decorative for accessibility.
                Icon(
                    Icons.Filled.ArrowDropDown,
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.CenterEnd).padding(end = Spacing.sm),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        } else {
            // Input is stored as typed, with no trimming or digit filtering, so surrounding spaces
            // reach generate unchanged.
            DorronexTextField(
                value = meterNumber.value,
                onValueChange = remember { { meterNumber.value = it } },
                label = "Meter number",
                placeholder = "e.g. 0317000043917",
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // Each tap seeds a new Calendar from fromMs, so the dialog opens on the stored date.
            // cal.set changes only year, month and day, and both APIs use zero-based months. The
            // time of day from fromMs is kept: a value at 14:30 becomes 14:30 on the picked day.
            DorronexSecondaryButton(
                label = "From ${fmtDate(fromMs.value)}",
                onClick = {
                    val cal = Calendar.getInstance().apply { timeInMillis = fromMs.value }
                    DatePickerDialog(
                        context,
                        { _, year, month, day ->
                            cal.set(year, month, day)
                            fromMs.value = cal.timeInMillis
                        },
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH),
                    ).show()
                },
                modifier = Modifier.weight(1f),
            )
            // This mirrors the From picker but writes toMs. Neither picker checks the range, so a
            // To date before From is passed to generate as is.
            DorronexSecondaryButton(
                label = "To ${fmtDate(toMs.value)}",
                onClick = {
                    val cal = Calendar.getInstance().apply { timeInMillis = toMs.value }
                    DatePickerDialog(
                        context,
                        { _, year, month, day ->
                            cal.set(year, month, day)
                            toMs.value = cal.timeInMillis
                        },
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH),
                    ).show()
                },
                modifier = Modifier.weight(1f),
            )
        }
        // The retry button appears only while pickersError is set and calls vm.loadPickers.
        ui.value.pickersError?.let {
            ErrorBanner(message = it)
            DorronexSecondaryButton(label = "Try again", onClick = { vm.loadPickers() })
        }
        // This banner is independent of the picker error, so both can show at once.
        ui.value.error?.let {
            ErrorBanner(message = it)
        }
        // Only the field of the current scope is checked. A whitespace-only value counts as blank
        // and keeps the button disabled. Only the current scope's id is passed to generate, with
        // the dates as EAT days.
        val canGenerate = if (scope.value == "property") propId.value.isNotBlank() else meterNumber.value.isNotBlank()
        // The click re-reads scope at tap time to choose propId or meterNumber. The enabled flag
        // ignores generating, which only drives the loading display.
        DorronexButton(
            text = "Get statement",
            onClick = { vm.generate(scope.value, if (scope.value == "property") propId.value else meterNumber.value, ymd(fromMs.value), ymd(toMs.value)) },
            enabled = canGenerate,
            loading = ui.value.generating,
        )
    }
}
