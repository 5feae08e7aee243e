package com.dorronex.water.ui.properties

/**
 * Returns null for every input, so all items share one content type.
 */
public object NullContentType : Function1<Any?, Nothing?> {
    public override fun invoke(`it`: Any?): Nothing? = null
}
