/*
 * Returns true when the query matcher's compareValues gives a positive result, which ranks the
 * first argument above the second.
 */
package com.jetbrains.toolbox

internal class StringGreaterFunction(
    private val queryMatcher: QueryMatcher
) : (Any, Any) -> Boolean {
    fun isGreaterThan(paramOne: Any, paramTwo: Any): Boolean {
        return queryMatcher.compareValues(paramOne, paramTwo) > 0
    }

    override fun invoke(p1: Any, p2: Any) = isGreaterThan(p1, p2)
}
