/*
 * Tests whether a line, once surrounding whitespace is trimmed, begins with the given prefix.
 */
package com.jetbrains.toolbox

import java.util.function.Predicate

internal class PrefixPredicate(private val prefix: String) : Predicate<String> {

    override fun test(l: String) = l.trim().startsWith(prefix)

}
