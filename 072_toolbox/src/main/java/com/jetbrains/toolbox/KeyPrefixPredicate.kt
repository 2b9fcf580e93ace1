/*
 * Tests whether a string, after trimming, begins with the given prefix.
 */
package com.jetbrains.toolbox

import java.util.function.Predicate

internal class KeyPrefixPredicate(private val prefix: String) : Predicate<String> {
    override fun test(t: String): Boolean {
        return t.trim().startsWith(this.prefix)
    }
}
