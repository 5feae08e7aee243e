/*
 * Passes the id of the meter given at construction to onOpenMeter each time it is invoked.
 */
package com.dorronex.water.ui.properties

import com.dorronex.water.data.api.PropertyDetailResponse

internal class OpenMeter(
	private val onOpenMeter: (String) -> Unit,
	private val meter: PropertyDetailResponse.PropertyMeter,
) : () -> Unit {
	override fun invoke() {
		onOpenMeter(meter.id)
	}
}
