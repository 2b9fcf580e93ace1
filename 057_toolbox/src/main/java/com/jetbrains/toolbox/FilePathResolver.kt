/*
 * Resolves an item's relative location against its install directory into an absolute path,
 * returning null when no relative path is declared.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

internal class FilePathResolver private constructor()
{
  fun getFilePath(item: ToolboxItem): String?
  {
    val location = item.baseItem.location()

    return if (!location.relativePath().isEmpty()) try
    {
      FileUtils.resolveChild(File(item.installPath), location.relativePath()).absolutePath
    }
    catch (e: Throwable)
    {
      // Any resolution failure is logged and turned into null.
      Logger.d(e)
      null
    }
    else null
  }
}
