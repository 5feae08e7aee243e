/*
 * Calls onOpenStatement with the property's id first and its name second, each time it is invoked.
 */
package com.dorronex.water.ui.properties

import com.dorronex.water.data.api.PropertyDetailResponse

internal class OpenStatement(
	private val onOpenStatement: (String, String) -> Unit,
	private val property: PropertyDetailResponse.PropertyDetail,
) : () -> Unit {
	override fun invoke() {
		onOpenStatement(property.id, property.name)
	}
}
