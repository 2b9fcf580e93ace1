/*
 * Tests whether a string, once surrounding whitespace is trimmed, begins with the prefix.
 */
package com.jetbrains.toolbox

import java.util.function.Predicate

class StartsWithPredicate<T>(val prefix: String) : Predicate<String> {
    override fun test(s: String): Boolean {
        return s.trim().startsWith(prefix)
    }
}
