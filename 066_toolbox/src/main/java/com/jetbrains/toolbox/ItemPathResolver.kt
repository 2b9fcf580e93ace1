/*
 * Turns an installed item's relative location into an absolute path under the directory named by
 * its key; it returns null for an empty relative path, or when resolveInside throws, after passing
 * the error to Logger.c.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class ItemPathResolver internal constructor() {
    fun resolveItemFilePath(item: InstalledItem): String? {
        val itemParamId = item.details.location
        if (itemParamId.relativePath.isEmpty()) {
            return null
        }
        val fullItemPath: File = try {
            File(item.key).resolveInside(itemParamId.relativePath)
        } catch (throwable: Throwable) {
            Logger.c(throwable)
            return null
        }
        return fullItemPath.absolutePath
    }

}
