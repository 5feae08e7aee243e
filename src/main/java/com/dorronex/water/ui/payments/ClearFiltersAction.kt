/*
 * Adapts the view model's filter reset into a no-argument callback.
 */
package com.dorronex.water.ui.payments

internal class ClearFiltersAction(private val vm: PaymentsViewModel) : () -> Unit {
    override fun invoke() { vm.clearFilters() }
}
