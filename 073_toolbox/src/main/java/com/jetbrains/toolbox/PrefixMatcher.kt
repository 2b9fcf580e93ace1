/*
 * Tests whether a line, with surrounding whitespace trimmed, starts with a fixed prefix.
 */
package com.jetbrains.toolbox

import java.util.function.Predicate

internal class PrefixMatcher<T>(private val prefix: String) : Predicate<String> {

    /**
     * Trimming lets indented lines match, and an empty prefix matches every line.
     */
    override fun test(line: String): Boolean = line.trim().startsWith(prefix)
}
