/*
 * Key function that ignores its argument and always returns null.
 */
package com.galmenex.faisuite

object ItemsDefaultLambda1 : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
