/*
 * Compares two values by their toString results, so 1 and "2" differ while 1 and "1" do not.
 */
package com.jetbrains.toolbox

internal object StringNotEqualsFunction : (Any, Any) -> Boolean {
    fun notEqualsAsStrings(paramOne: Any, paramTwo: Any): Boolean {
        return paramOne.toString() != paramTwo.toString()
    }

    override fun invoke(p1: Any, p2: Any) = notEqualsAsStrings(p1, p2)
}
