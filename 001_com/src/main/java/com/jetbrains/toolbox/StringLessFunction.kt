/*
 * Returns true when the query matcher's compareValues gives a negative result, ranking the first
 * argument below the second.
 */
package com.jetbrains.toolbox

internal class StringLessFunction(private val queryMatcher: QueryMatcher) : (Any, Any) -> Boolean {
    fun isLessThan(paramOne: Any, paramTwo: Any): Boolean {
        return queryMatcher.compareValues(paramOne, paramTwo) < 0
    }

    override fun invoke(p1: Any, p2: Any) = isLessThan(p1, p2)
}
