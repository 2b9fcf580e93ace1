package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * Generates or updates an existing dot-desktop file when the tool is refreshed
 *
 * @property availableTools The flow holding the metadata of available tools
 * @property dotDesktopAccessor The dot-desktop files accessor
 * @property imageManager An image manager to access images as local files
 * @property toolScanner Used to access the result of tool scanning
 * @property dotDesktopFileCommonPath The path to the common directory for dot-desktop files
 * @property dotDesktopIconsCachePath The path for the persistent cache for dot-desktop icons
 */
internal class DotDesktopFileRefresher(
    private val availableTools: StateFlow<AvailableTools>,
    private val dotDesktopAccessor: DotDesktopAccessor,
    private val imageManager: ImageManager,
    private val toolScanner: LocalToolScanner,
    private val dotDesktopFileCommonPath: Path,
    private val dotDesktopIconsCachePath: Path,
    private val fileSystem: FileSystem
) : OsIntegration, ToolRefreshHandler {
    /**
     * Always returns the given instance unchanged. The only effects are writing the dot-desktop
     * file and deleting a replaced cached icon.
     */
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        val command = toolInstance.tool.launchCommand
        val dotDesktopFileChannelExtension = toolInstance.channel.dotDesktopFileChannelExtension
        val dotDesktopFileName = dotDesktopFileChannelExtension?.dotDesktopFileName
        // Without a launch command or a dot-desktop file name there is nothing to write, so no
        // file is created or touched.
        if (command == null || dotDesktopFileName == null)
            return toolInstance

        val dotDesktopFilePath = dotDesktopFileCommonPath.resolve(dotDesktopFileName)

        // A managed image path wins. The icon found by scanning the installation directory is the
        // fallback.
        val toolIconPath = toolInstance.tool.icon?.let(imageManager::getPathOrNull)
            ?: toolScanner.scanTool(toolInstance.channel.installationDirectory)?.iconPath

        val dataFromFeed = availableTools.value[
            toolInstance.tool.toolId,
            toolInstance.tool.versionName,
            toolInstance.tool.buildNumber
        ]

        // The feed icon is cached only when neither source yields a path. This is null if the tool
        // has no icon.
        val iconPath = toolIconPath ?: fileSystem.writeIconIfNecessary(dotDesktopIconsCachePath, toolInstance, dotDesktopFileName)

        val extraDotDesktopEntries = buildMap {
            iconPath?.let { put("Icon", it.toString()) }
            dataFromFeed?.let {
                put("Comment", it.tool.description)
                it.build.startupWmClass?.let { wmClass -> put("StartupWMClass", wmClass) }
                // These are added last, so the feed's extra entries override the Icon, Comment and
                // StartupWMClass values set above.
                putAll(it.build.dotDesktopExtraEntries)
            }
        }

        val name = toolInstance.channel.displayNameWithVersion(toolInstance.tool)
        val commandFullPath = toolInstance.channel.installationDirectory.resolve(command)
        // The right-hand map wins on duplicate keys, so extra entries can override these defaults.
        // The quotes keep an installation path with spaces as one argument.
        val updatedDotDesktopEntries = mapOf(
            "Name" to name,
            "Exec" to "\"$commandFullPath\" %u",
            "Version" to "1.0",
            "Type" to "Application",
            "Categories" to "Development;IDE;",
            "Terminal" to "false"
        ) + extraDotDesktopEntries

        val dotDesktopFileContents = dotDesktopAccessor.ensureDotDesktopFile(dotDesktopFilePath, updatedDotDesktopEntries)
        val oldIcon = dotDesktopFileContents["Icon"]?.toPath()
        // remove the previously cached icon if it has been replaced by another one
        if (oldIcon != null && oldIcon != iconPath && dotDesktopIconsCachePath.contains(oldIcon))
            fileSystem.delete(oldIcon)
        return toolInstance
    }
}
