/*
 * Matches text equal to the pattern once both are trimmed, so " a " matches "a".
 */
package com.jetbrains.toolbox

import java.util.function.Predicate

internal class PatternEqualsPredicate<T>(private val pattern: String) : Predicate<String> {
    override fun test(text: String): Boolean = text.trim() == pattern.trim()
}
