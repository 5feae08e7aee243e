/*
 * A reusable click callback: each invoke writes its fixed payment into the shared nullable
 * sheetFor state.
 */
package com.dorronex.water.ui.dashboard

import androidx.compose.runtime.MutableState

import com.dorronex.water.data.api.DashboardResponse

internal class RecentPaymentSheetOpener(private val payment: DashboardResponse.RecentPayment, private val sheetFor: MutableState<DashboardResponse.RecentPayment?>) : () -> Unit {
    override fun invoke() {
        sheetFor.value = payment
    }
}
