/*
 * Turns a map entry whose values are fN into a Pair with the same key and value.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN

internal object EntryToPairMapper : Function1<Map.Entry<String, fN>, Pair<String, fN>> {
    override fun invoke(entry: Map.Entry<String, fN>): Pair<String, fN> {
        return entry.key to entry.value
    }
}
