/*
 * Matches lines whose trimmed text starts with the given prefix, for use with removeIf.
 */
package com.jetbrains.toolbox

import java.util.function.Predicate

internal class KeyPrefixPredicate(private val prefix: String) : Predicate<String> {
    override fun test(line: String): Boolean {
        return line.trim().startsWith(prefix)
    }
}
