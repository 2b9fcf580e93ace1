/*
 * Maps a string-keyed fN entry to a pair, rewriting a fixed substring of the key to the platform
 * file separator.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import java.io.File

internal object PathEntryMapper : Function1<Map.Entry<String, fN>, Pair<String, fN>> {

    override fun invoke(entry: Map.Entry<String, fN>): Pair<String, fN> {
        val key = entry.key.replace("", File.separator)
        return key to entry.value
    }
}
