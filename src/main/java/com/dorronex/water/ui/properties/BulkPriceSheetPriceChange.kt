/*
 * Stores each text change as is in the price state, without parsing or validating it.
 */
package com.dorronex.water.ui.properties

import androidx.compose.runtime.MutableState

private class BulkPriceSheetPriceChange(
	private val price: MutableState<String>,
) : (String) -> Unit {
	override fun invoke(it: String) {
		price.value = it
	}
}
