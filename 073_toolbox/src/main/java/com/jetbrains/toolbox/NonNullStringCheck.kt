/*
 * Takes a non-null String and returns Unit without using the argument.
 */
package com.jetbrains.toolbox

private object NonNullStringCheck : (String) -> Unit {
    override fun invoke(p1: String) = checkNonNull(p1)
    fun checkNonNull(s: String) {
    }
}
