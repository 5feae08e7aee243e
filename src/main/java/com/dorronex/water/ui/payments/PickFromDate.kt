/*
 * Callback that runs pickDate for the start bound and stores the picked value through setFrom.
 */
package com.dorronex.water.ui.payments

import android.content.Context
import androidx.compose.runtime.State

internal class PickFromDate(
    private val uiState: State<PaymentsViewModel.UiState>,
    private val vm: PaymentsViewModel,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // uiState is read on each call, so the picker starts from the latest fromMs.
        pickDate(context, uiState.value.fromMs) { vm.setFrom(it) }
    }
}
