/*
 * Turns a map entry into a pair: the key passed through a call with File.separator, and the
 * unchanged value.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import java.io.File
import kotlin.text.StringsKt

internal object EntryPathNormalizer : (Map.Entry<String, fN>) -> Pair<String, fN> {

    override fun invoke(entry: Map.Entry<String, fN>): Pair<String, fN> {
        return StringsKt.a(
            entry.key,
            "",
            File.separator,
            false
        ) to entry.value
    }
}
