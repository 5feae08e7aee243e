/*
 * Draws one row of secondary buttons for a property: a bulk price button shown only when there are
 * meters, then a statement button. Click handlers are callable objects kept with remember, so
 * recomposition reuses the same instances. The bulk button only sets bulkOpen to true.
 */
package com.dorronex.water.ui.properties

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dorronex.water.data.api.PropertyDetailResponse
import com.dorronex.water.ui.components.DorronexSecondaryButton
import com.dorronex.water.ui.theme.Spacing

internal class PropertyActionButtons(
	private val meters: List<PropertyDetailResponse.PropertyMeter>,
	private val onOpenStatement: (String, String) -> Unit,
	private val property: PropertyDetailResponse.PropertyDetail,
	private val bulkOpen: MutableState<Boolean>,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope) {
		Row(
			horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
			verticalAlignment = Alignment.Top,
		) {
			// The bulk price action only makes sense when there are meters to update
			if (meters.isNotEmpty()) {
				val openBulk =
					remember<() -> Unit> { OpenBulkSheet(bulkOpen) }
				// Both buttons use weight(1f), so they split the row evenly; with no meters the
				// statement button fills the whole row.
				DorronexSecondaryButton("Set price for all", openBulk, Modifier.weight(1f))
			}
			// Keyed on the callback and property, so a change to either builds a new handler and
			// the old ids are not reused.
			val openStatement = remember(onOpenStatement, property) { OpenStatement(onOpenStatement, property) }
			DorronexSecondaryButton("Statement", openStatement, Modifier.weight(1f))
		}
	}
}
