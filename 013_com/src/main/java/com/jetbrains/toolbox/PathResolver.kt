/*
 * Resolves an installed tool's entry value against its path with PathUtils.resolve and returns the
 * absolute path. It returns null for an empty entry or when any Throwable is thrown.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.Za.ZVk

class PathResolver private constructor() {
    fun resolvePath(value: InstalledTool): String? {
        val entry: ToolEntry = value.info.entry
        if (entry.value.isEmpty()) {
            return null
        }
        val file = try {
            PathUtils.resolve(File(value.path), entry.value)
        } catch (x: Throwable) {
            ZVk.Zd.Zb(x)
            return null
        }
        return file.absolutePath
    }
}
