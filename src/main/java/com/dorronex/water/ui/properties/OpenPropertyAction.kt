/*
 * Binds an item to onOpenProperty, so each invocation passes item.id to that callback.
 */
package com.dorronex.water.ui.properties

import com.dorronex.water.data.api.PropertyListItem

internal class OpenPropertyAction(
    private val onOpenProperty: (String) -> Unit,
    private val item: PropertyListItem,
) : () -> Unit {
    override fun invoke() {
        onOpenProperty(item.id)
    }
}
