/*
 * Copies a map entry's key and fN value into a new Pair.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN

object EntryToPairMapper : (Map.Entry<String, fN>) -> Pair<String, fN> {

    override operator fun invoke(entry: Map.Entry<String, fN>): Pair<String, fN> =
        Pair(entry.key, entry.value)
}
