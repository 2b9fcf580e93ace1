/*
 * Predicate that is true when the validator's compare of a with b is zero or negative.
 */
package com.jetbrains.toolbox

internal class LessOrEqualComparator(private val validator: PropertyValidator) : (Any, Any) -> Boolean {
    override fun invoke(a: Any, b: Any) : Boolean {
        return compareLessOrEqual(a, b)
    }

    fun compareLessOrEqual(a: Any, b: Any): Boolean {
        return validator.compare(a, b) <= 0
    }
}
