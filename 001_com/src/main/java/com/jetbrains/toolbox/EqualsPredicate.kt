package com.jetbrains.toolbox

import java.util.function.Predicate

/**
 * Predicate to test the equality of strings, ignoring surrounding whitespace.
 */
private class EqualsPredicate(val expected: String) : Predicate<String> {
    /**
     * Tests if the given string matches the expected string,
     * ignoring surrounding whitespace
     */
    override fun test(input: String) = input.trim() == expected.trim()
}
