/*
 * Gathers the absolute config directory of each page's platform into a deduplicated set, skipping
 * pages that lack one.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelEntry2
import java.util.function.Function

internal class PathCollector<T, R>(val source: ChannelEntry2) : Function<String, Set<String>> {
    override fun apply(s: String): Set<String> {
        return source.pages.mapNotNull { release ->
            release.intellijPlatform?.configDirectory?.absolutePath
        }.toSet()
    }
}
