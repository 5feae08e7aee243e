/*
 * A single shared function that ignores its argument and always returns null.
 */
package com.dorronex.water.ui.properties

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
