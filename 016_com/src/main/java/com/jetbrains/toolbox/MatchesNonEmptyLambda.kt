/*
 * Predicate on a name looked up in source under prefix.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

private class MatchesNonEmptyLambda(private val source: fR, private val prefix: String) : (String) -> Boolean {
    override fun invoke(s: String) = matches(s)

    fun matches(s: String): Boolean {
        // A non-empty name whose value reads true as a boolean matches at once. Otherwise, and
        // always for an empty name, the result depends only on whether the string form is
        // non-empty.
        return if (s != "" && source.a(s).asObjectOrNew().a(prefix).asBooleanOrDefault())
            true
        else
            source.a(s).asObjectOrNew().a(prefix).asStringOrNull().isNotEmpty()
    }
}
