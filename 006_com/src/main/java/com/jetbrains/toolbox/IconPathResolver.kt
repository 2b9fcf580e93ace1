/*
 * Resolves an item's icon path against its install directory and returns the absolute path, or
 * null when no path is set or resolution throws.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class IconPathResolver private constructor() {

    fun resolveIconPath(item: DetectedItem): String? {
        val iconPath = item.baseItem.iconInfo.path

        if (iconPath.isEmpty()) {
            return null
        }
        try {
            val root = File(item.installPath)
            val file = FileUtils.resolveWithinRoot(root, iconPath)
            return file.absolutePath
        } catch (throwable: Throwable) {
            // Any failure is logged and turned into a null result rather than passed on.
            Logger.c(throwable)
        }
        return null
    }
}
