package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * Removes related dot-desktop and cached dot-desktop icon when the tool is uninstalled
 *
 * @property dotDesktopFileCommonPath The path to the common directory for dot-desktop files
 * @property dotDesktopIconsCachePath The path for the persistent cache for dot-desktop icons
 */
internal class DotDesktopFileUninstallHandler(
    private val dotDesktopFileCommonPath: Path,
    private val dotDesktopIconsCachePath: Path,
    private val fileSystem: FileSystem,
    private val updateIconCache: () -> Unit
) : ToolUninstallHandler {
    /**
     * NotSupported is returned only when the channel has no extension or no file name. A missing
     * file or a failed deletion still yields Success.
     */
    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
        val dotDesktopFileChannelExtension = toolInstance.channel.dotDesktopFileChannelExtension
            ?: return UninstallResult.NotSupported
        val dotDesktopFileName = dotDesktopFileChannelExtension.dotDesktopFileName
            ?: return UninstallResult.NotSupported
        val dotDesktopFilePath = dotDesktopFileCommonPath.resolve(dotDesktopFileName)

        if (fileSystem.exists(dotDesktopFilePath)) {
            // The file is parsed before it is deleted, because the icon path is only known from
            // its Icon entry.
            val dotDesktopEntries = fileSystem.parseDotDesktopFile(
                dotDesktopFilePath = dotDesktopFilePath,
            )
            val iconPath = dotDesktopEntries["Icon"]?.toPath()

            // check that the received path is indeed in the app icon cache directory
            if (iconPath != null && dotDesktopIconsCachePath.contains(iconPath))
                // An icon that can't be removed is only logged and doesn't block removal of the
                // dot-desktop file.
                try {
                    fileSystem.delete(iconPath)
                } catch (cause: Exception) {
                    Logger.error(cause, "Can't remove icon file: '$iconPath', skipping removing it")
                }

            try {
                fileSystem.delete(dotDesktopFilePath)
            } catch (cause: Exception) {
                Logger.error(cause, "Can't remove desktop file: '$dotDesktopFilePath', skipping removing it")
                // On this path the icon caches are not refreshed.
                return UninstallResult.Success
            }
            // This runs only after the dot-desktop file has actually been deleted.
            updateIconCache()
        }
        return UninstallResult.Success
    }
}
