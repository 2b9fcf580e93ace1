/*
 * Predicate over key/node pairs that accepts a pair only when its string key equals the configured
 * key.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

import java.util.function.Predicate

private class KeyEntryFilter<T> internal constructor(private val commandDispatcher: CommandDispatcher, private val key: String, private val node: fR) : Predicate<Pair<String, fR>> {

    override fun test(x: Pair<String, fR>): Boolean {
        return x.first == this.key
    }
}
