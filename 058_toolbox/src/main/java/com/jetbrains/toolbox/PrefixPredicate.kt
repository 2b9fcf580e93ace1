/*
 * Tests whether a string, after trimming surrounding whitespace, begins with a fixed prefix.
 */
package com.jetbrains.toolbox

import java.util.function.Predicate

internal class PrefixPredicate<T>(
    private val prefix: String
) : Predicate<String> {
    /**
     * An empty prefix matches every string.
     */
    override fun test(t: String) = t.trim().startsWith(prefix)
}
