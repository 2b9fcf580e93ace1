/*
 * Stores a tool's icon in a cache directory and asks the system to refresh its icon caches.
 * writeIconIfNecessary names the file from the desktop file name and the icon type, writes it only
 * when its bytes differ, and returns its path, or null without an icon. updateIconCache starts
 * update-icon-caches without waiting and only logs if it is absent.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.BufferedSource
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

internal fun FileSystem.writeIconIfNecessary(dotDesktopIconsCachePath: Path, toolInstance: ToolInstance, dotDesktopFileName: Path): Path? {
  val icon = toolInstance.tool.icon
  if (icon == null) return null
  val iconFile = dotDesktopIconsCachePath.resolve(icon.type.fileExtension.appendTo("$dotDesktopFileName.icon"))

  val originalIcon = if (exists(iconFile)) {
    source(iconFile).buffer().use(BufferedSource::readByteArray)
  } else null

  // A missing file counts as changed; equal bytes skip the write.
  if (originalIcon == null || !originalIcon.contentEquals(icon.content)) {
    createDirectories(dotDesktopIconsCachePath)
    sink(iconFile, false).buffer().use { it.write(icon.content) }
  }
  return iconFile
}

internal fun ShellEnvironment.updateIconCache() {
  val uic = findExecutable(UPDATE_ICON_CACHES_PROGRAM_NAME)
  if (uic != null) {
    Processes.forkProcessNoWait(uic, listOf("-f"))
  }
  else {
    Logger.debug("$UPDATE_ICON_CACHES_PROGRAM_NAME not found")
  }
}

private const val UPDATE_ICON_CACHES_PROGRAM_NAME = "update-icon-caches"
