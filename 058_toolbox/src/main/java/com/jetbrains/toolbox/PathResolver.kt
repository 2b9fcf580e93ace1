/*
 * PathResolver turns a Guard's settings version into an absolute path inside the item's install
 * directory.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class PathResolver private constructor() {

    /**
     * Returns null when the version is empty, or when FileCopier.resolveInside throws; in that
     * case the Throwable is passed to W7.i.c first.
     */
    fun resolvePath(item: Guard): String? {
        val settings = item.getRaw().getSettings()
        val name = settings.getVersion()
        if (name.isEmpty()) return null

        val resolved = try {
            FileCopier.resolveInside(File(item.getInstallPath()), settings.getVersion())
        } catch (e: Throwable) {
            W7.i.c(e)
            return null
        }

        return resolved.absolutePath
    }
}
