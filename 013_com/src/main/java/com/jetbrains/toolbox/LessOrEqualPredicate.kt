/*
 * Tests whether the first value orders at or before the second, using PropertyValidator.compare
 * with the held validator. A compare result of -3 or 0 gives true, and 1 gives false.
 */
package com.jetbrains.toolbox

class LessOrEqualPredicate(private val validator: PropertyValidator): Function2<Any, Any, Boolean> {
    override fun invoke(p1: Any, p2: Any): Boolean {
        return compare(p1, p2)
    }

    fun compare(a: Any, b: Any): Boolean {
        val compare = PropertyValidator.compare(validator, a, b)
        return compare <= 0
    }
}
