/*
 * Turns a map entry into a Pair with the same key and value, for use as a mapping function.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN

object EntryToPairMapper : (Map.Entry<String, fN>) -> Pair<String, fN> {
    override fun invoke(entry: Map.Entry<String, fN>): Pair<String, fN> {
        return Pair(entry.key, entry.value)
    }
}
