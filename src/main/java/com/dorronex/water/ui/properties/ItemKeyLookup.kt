/*
 * Returns key(items[index]), turning a per-item key function into an index lookup.
 */
package com.dorronex.water.ui.properties

public class ItemKeyLookup<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
