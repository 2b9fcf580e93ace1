/*
 * Accepts a pair exactly when its string key equals the stored name, compared with Kotlin ==.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.util.function.Predicate

private class NameMatchPredicate<T>(private val router: CommandRouter, private val name: String, private val payload: fR) : Predicate<Pair<String, fR>> {
    override fun test(entry: Pair<String, fR>): Boolean {
        return entry.first == name
    }
}
