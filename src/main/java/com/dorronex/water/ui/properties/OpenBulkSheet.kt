/*
 * Sets bulkOpen to true on each call and never sets it back to false.
 */
package com.dorronex.water.ui.properties

import androidx.compose.runtime.MutableState

internal class OpenBulkSheet(
	private val bulkOpen: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		bulkOpen.value = true
	}
}
