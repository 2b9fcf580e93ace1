/*
 * Gives the absolute path of an item's version entry inside its install path. Returns null when
 * the version is empty or resolution throws, which is logged.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.b.VX

class ItemPathResolver private constructor() {
    fun getItemFilePath(item: InstalledItem): String? {
        return item.settings.packageInfo.let{
            if (it.version.isEmpty()) null else
                runCatching {
                    File(item.installPath).resolveWithinRoot(it.version)
                }.getOrElse {
                    VX.j.c(it)
                    null
                }?.absolutePath
        }
    }
}
