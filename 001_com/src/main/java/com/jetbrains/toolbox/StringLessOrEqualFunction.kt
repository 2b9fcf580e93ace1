/*
 * Returns true when the query matcher's compareValues gives zero or less, meaning the first
 * argument ranks at or below the second.
 */
package com.jetbrains.toolbox

internal class StringLessOrEqualFunction(
    private val queryMatcher: QueryMatcher
) : (Any, Any) -> Boolean {
    fun isLessOrEqual(paramOne: Any, paramTwo: Any): Boolean {
        return queryMatcher.compareValues(paramOne, paramTwo) <= 0
    }

    override fun invoke(p1: Any, p2: Any) = isLessOrEqual(p1, p2)
}
