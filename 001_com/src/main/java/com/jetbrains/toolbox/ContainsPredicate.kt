package com.jetbrains.toolbox

import java.util.function.Predicate

/**
 * Predicate to test if the given pattern is a substring of the input.
 */
private class ContainsPredicate(val pattern: String) : Predicate<String> {
    /**
     * Tests if the trimmed input contains the pattern as a substring.
     */
    override fun test(input: String) = input.trim().contains(pattern)
}
