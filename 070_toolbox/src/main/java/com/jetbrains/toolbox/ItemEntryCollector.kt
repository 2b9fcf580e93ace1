/*
 * Gathers the project-settings entries of every installed app in the source entry, each resolved
 * against the current path environment. Apps lacking product info or settings add nothing, and
 * duplicates collapse in the returned set.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.LocalEntry
import java.util.function.Function

internal class ItemEntryCollector(val source: LocalEntry) : Function<String, Set<String>> {
    override fun apply(update: String): Set<String> {
        val result: MutableList<String> = ArrayList()

        for (installation in source.installedApps()) {
            val capabilities = installation.info().productInfo()
            val entries = capabilities?.projectSettings()?.flatMap { SettingsPathResolver.resolve(PathEnvironment.current, it) } ?: emptyList()
            result.addAll(
                entries,
            )
        }
        return result.toSet()
    }
}
