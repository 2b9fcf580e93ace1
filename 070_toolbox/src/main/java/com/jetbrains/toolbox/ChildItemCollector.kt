/*
 * Merges the children scanned under MapKind.PLUGIN for every plugin of every page into one
 * deduplicated set.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelEntry2
import java.util.function.Function

internal class ChildItemCollector<T, R>(val source: ChannelEntry2) : Function<String, Set<String>> {
    override fun apply(s: String): Set<String> {
        return source.pages.flatMap { release ->
            release.intellijPlatform?.plugins?.flatMap {
                InstalledProductScanner.scanChildren(MapKind.PLUGIN, it)
            }.orEmpty()
        }.toSet()
    }
}
