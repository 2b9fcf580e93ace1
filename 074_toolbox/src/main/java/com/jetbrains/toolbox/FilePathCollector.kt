/*
 * Ignores its argument and returns the distinct absolute paths of each item's version file,
 * skipping items with no version or file. If ControlFlags.charFlag() is non-zero, nothing is
 * collected and the loop stops after the first item.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelItem
import java.util.function.Function

internal class FilePathCollector<T, R>(
    private val source: ChannelItem,
) : Function<String, Set<String>> {
    override fun apply(param: String): Set<String> {
        val items = source.items()
        val offset = ControlFlags.charFlag()
        val result = mutableListOf<String>()
        for (item in items) {
            val path = item.version()?.file()?.absolutePath?.takeIf { offset == 0 }
            if (path != null) {
                result += path
            }
            if (offset != 0) break
        }
        return result.toSet()
    }
}
