/*
 * Returns true when the query matcher's compareValues gives zero or more, meaning the first
 * argument ranks at or above the second.
 */
package com.jetbrains.toolbox

internal class StringGreaterOrEqualFunction(private val queryMatcher: QueryMatcher) : (Any, Any) -> Boolean {
    fun isGreaterOrEqual(paramOne: Any, paramTwo: Any): Boolean {
        return queryMatcher.compareValues(paramOne, paramTwo) >= 0
    }

    override fun invoke(p1: Any, p2: Any) = isGreaterOrEqual(p1, p2)
}
