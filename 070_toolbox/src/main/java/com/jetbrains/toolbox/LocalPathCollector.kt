/*
 * Returns the set of absolute home-directory paths of the source entry's installed apps, skipping
 * any whose product info or home directory is null; repeated paths appear only once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.LocalEntry
import java.util.function.Function

internal class LocalPathCollector(val source: LocalEntry) : Function<String, Set<String>> {
    override fun apply(update: String): Set<String> {
        val result: MutableList<String> = ArrayList()

        for (installation in source.installedApps()) {
            val capabilities = installation.info().productInfo()
            val root = capabilities?.homeDir()?.absolutePath
            if (root != null) {
                result.add(root)
            }
        }
        return result.toSet()
    }
}
