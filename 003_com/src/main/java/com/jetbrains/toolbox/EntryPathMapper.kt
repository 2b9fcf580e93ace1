/*
 * Turns a map entry into a Pair, rewriting the key's delimiter to File.separator case-sensitively
 * and keeping the node value unchanged.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import java.io.File

private object EntryPathMapper : (Map.Entry<String, fN>) -> Pair<String, fN> {
    override fun invoke(entry: Map.Entry<String, fN>): Pair<String, fN> =
        Pair(entry.key.replace("", File.separator, false), entry.value)
}
