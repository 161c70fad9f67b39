/*
 * Maps an index to key(items[index]); out-of-range indices throw.
 */
package com.galmenex.faisuite

class ItemsDefaultLambda2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
