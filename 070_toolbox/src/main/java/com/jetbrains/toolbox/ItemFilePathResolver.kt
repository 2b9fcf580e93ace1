/*
 * Turns an installed item's preview path into an absolute path under its install directory,
 * returning null when no preview path is set or resolution throws.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class ItemFilePathResolver private constructor() {
  internal fun resolvePath(item: InstalledItem): String? {
    val pd = item.item.packaging
    if (pd.previewPath.isEmpty()) {
      return null
    }
    val previewFile = try {
      File(item.installPath).resolveWithinRoot(pd.previewPath)
    } catch (t: Throwable) {
      Logger.c(t)
      return null
    }
    return previewFile.absolutePath
  }

}
