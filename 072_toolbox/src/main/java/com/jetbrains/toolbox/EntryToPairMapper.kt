/*
 * Converts a map entry of String to fN into a Pair that holds the same key and value.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN

import kotlin.jvm.internal.Lambda

internal object EntryToPairMapper : Lambda<Pair<String, fN>>(1), (Map.Entry<String, fN>) -> Pair<String, fN> {

    override fun invoke(entry: Map.Entry<String, fN>): Pair<String, fN> {
        return Pair(entry.key, entry.value)
    }

}
