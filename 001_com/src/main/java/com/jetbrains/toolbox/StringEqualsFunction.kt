/*
 * Compares two values by their toString results, so 1 and "1" count as equal.
 */
package com.jetbrains.toolbox

internal object StringEqualsFunction : (Any, Any) -> Boolean {
    fun equalsAsStrings(paramOne: Any, paramTwo: Any): Boolean {
        return paramOne.toString() == paramTwo.toString()
    }

    override fun invoke(p1: Any, p2: Any) = equalsAsStrings(p1, p2)
}
