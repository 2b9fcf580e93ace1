/*
 * Ignores its string argument and returns the distinct absolute install-directory paths of the
 * registry's installs, skipping any without a version or directory.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.LocalEntry
import java.util.function.Function

internal class InstallPathCollector(private val registry: LocalEntry) : Function<String, Set<String>> {
    override fun apply(t: String): Set<String> =
        registry.installs().mapNotNull { it.item().version()?.installDir()?.absolutePath }.toSet()
}
