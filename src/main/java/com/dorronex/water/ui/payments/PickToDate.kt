/*
 * Does the same for the end bound: the picker starts from toMs and the picked value goes to setTo.
 */
package com.dorronex.water.ui.payments

import android.content.Context
import androidx.compose.runtime.State

internal class PickToDate(
    private val uiState: State<PaymentsViewModel.UiState>,
    private val vm: PaymentsViewModel,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        pickDate(context, uiState.value.toMs) { vm.setTo(it) }
    }
}
