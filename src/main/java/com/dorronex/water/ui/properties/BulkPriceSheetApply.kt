/*
 * Parses the price text and calls onApply only when it is a number above zero; anything else is
 * ignored.
 */
package com.dorronex.water.ui.properties

import androidx.compose.runtime.MutableState

private class BulkPriceSheetApply(
	private val onApply: (Double) -> Unit,
	private val price: MutableState<String>,
) : () -> Unit {
	override fun invoke() {
		val value = price.value.toDoubleOrNull()
		if (value != null && value > 0) onApply(value)
	}
}
