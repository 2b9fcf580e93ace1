/*
 * Supplies default config, system, plugins and logs paths for a product. Implementers give the
 * four lookups, and directories packs their results into one IDEDirectories.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.platform.paths.ExpandablePath
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.IntelliJProductInfo
import okio.Path

interface IntelliJDefaultDirectoryProvider {
    fun config(productInfo: IntelliJProductInfo): Path?
    fun system(productInfo: IntelliJProductInfo): Path?
    fun plugins(productInfo: IntelliJProductInfo): Path?
    fun logs(productInfo: IntelliJProductInfo): Path?

    fun directories(productInfo: IntelliJProductInfo): IDEDirectories {
        // Each path is wrapped as an ExpandablePath through its string form. A null lookup leaves
        // that slot null instead of failing.
        return IDEDirectories(
            config = config(productInfo)?.toString()?.let { ExpandablePath(it) },
            system = system(productInfo)?.toString()?.let { ExpandablePath(it) },
            plugins = plugins(productInfo)?.toString()?.let { ExpandablePath(it) },
            logs = logs(productInfo)?.toString()?.let { ExpandablePath(it) }
        )
    }
}
