/*
 * Turns a map entry into a pair, rewriting its key with File.separator and keeping the value
 * unchanged.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import java.io.File

internal object PathEntryMapper : (Map.Entry<String, fN>) -> Pair<String, fN> {
    override fun invoke(entry: Map.Entry<String, fN>) = entry.key.replace("", File.separator) to entry.value
}
