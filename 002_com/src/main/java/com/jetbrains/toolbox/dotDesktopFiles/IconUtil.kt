package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Writes a fetched icon to the cache directory if necessary
 *
 * @receiver The underlying file system used to write the file
 * @param dotDesktopIconsCachePath The path to the cache directory for the icons
 * @param toolInstance The tool instance the icon is related to
 * @param dotDesktopFileName The name of the dot-desktop file
 * @return The path of the cached icon, or null if the tool has no icon
 */
internal fun FileSystem.writeIconIfNecessary(
    dotDesktopIconsCachePath: Path,
    toolInstance: ToolInstance,
    dotDesktopFileName: Path
): Path? {
    val feedIcon = toolInstance.tool.icon ?: return null
    // The cached name is the dot-desktop file name plus ".icon", with the icon type's extension
    // appended.
    val iconPath = dotDesktopIconsCachePath.resolve(
        feedIcon.type.fileExtension.appendTo("$dotDesktopFileName.icon")
    )

    val iconFileData: ByteArray? = if (exists(iconPath)) {
        read(iconPath) { readByteArray() }
    } else null

    // The icon is written only when it is missing or its bytes differ from the feed icon, so an
    // unchanged icon isn't rewritten on every refresh.
    if (iconFileData == null || !iconFileData.contentEquals(feedIcon.content)) {
        // The cache directory may not exist yet.
        createDirectories(dotDesktopIconsCachePath)
        write(iconPath) { write(feedIcon.content) }
    }

    return iconPath
}

/** Run icon cache update utilities */
internal fun updateIconCache() {
    // Both tools are forked without waiting. If either is absent, only a debug message is logged.
    val uic = StandardPaths.findExecutable("update-icon-caches")
    if (uic != null) Processes.forkProcessNoWait(uic, listOf("-f"))
    else Logger.debug("update-icon-caches not found")

    val udd = StandardPaths.findExecutable("update-desktop-database")
    if (udd != null) Processes.forkProcessNoWait(udd, listOf(StandardPaths.applicationsLocationFile.toString()))
    else Logger.debug("update-desktop-database not found")
}
