package com.dorronex.water.ui.properties

import com.dorronex.water.data.api.PropertyDetailResponse

// Stable list key for meter items
internal object MeterIdSelector : (PropertyDetailResponse.PropertyMeter) -> Any? {
	/**
	 * Meter ids must be unique, since duplicate lazy list keys throw.
	 */
	override fun invoke(it: PropertyDetailResponse.PropertyMeter) = it.id
}
