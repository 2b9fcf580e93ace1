/*
 * Turns the validator's three-way comparison into a strict greater-than test, false on ties.
 */
package com.jetbrains.toolbox

internal class GreaterThanComparator(private val queryValidator: QueryValidator) : (Any, Any) -> Boolean {
    override fun invoke(a: Any, b: Any): Boolean {
        return queryValidator.compare(a, b) > 0
    }
}
