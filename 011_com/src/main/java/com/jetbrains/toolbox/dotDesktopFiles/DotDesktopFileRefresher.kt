/*
 * Rewrites a tool instance's desktop entry on refresh. It returns early when the tool has no
 * launch command or the channel has no generated file name. It then picks an icon: the managed
 * image, else the scanned installation, else a copy written to the icon cache. Next it merges
 * fixed keys with feed data and writes them through the accessor. An Icon path from the returned
 * contents that lies in the cache and is no longer used is deleted. The instance is returned
 * unchanged.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolIconSideEffect
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

class DotDesktopFileRefresher(
  private val availableTools: StateFlow<AvailableTools>,
  private val dotDesktopAccessor: DotDesktopAccessor,
  private val imageManager: ImageManager,
  private val toolScanner: LocalToolScanner,
  private val dotDesktopFileCommonPath: Path,
  private val dotDesktopIconsCachePath: Path,
  private val fileSystem: FileSystem
): OsIntegration, ToolRefreshHandler {

  /**
   * Declares ToolIconSideEffect as a step this handler runs after.
   */
  override val runAfter = listOf(ToolIconSideEffect)

  override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
    val launchCommand = toolInstance.tool.launchCommand ?: return toolInstance
    val dotDeskFile = toolInstance.channel.dotDesktopFileChannelExtension ?: return toolInstance
    val dotDesktopFileName = dotDeskFile.dotDesktopFileName ?: return toolInstance
    val dotDesktopFilePath = dotDesktopFileCommonPath.resolve(dotDesktopFileName)

    // The image manager's path is tried first. The scanner's icon path is used only when the tool
    // has no icon or the manager returns no path for it.
    val localToolIcon = (
      toolInstance.tool.icon?.let { icon ->
        imageManager.getPathOrNull(icon)
      } ?: toolScanner.scanTool(toolInstance.channel.installationDirectory)?.iconPath
    )

    val dataFromFeed = availableTools.value[
      toolInstance.tool.toolId,
      toolInstance.tool.versionName,
      toolInstance.tool.buildNumber
    ]

    // There are some tools that do not have icons, or they are not available to use as files,
    // so write the icons in this special folder so that the desktop entry can reference them
    val newIconPath = localToolIcon
      ?: writeIconIfNecessary(fileSystem, dotDesktopIconsCachePath, toolInstance, dotDesktopFileName)

    // dotDesktopExtraEntries is added last, so any Comment or StartupWMClass key in it replaces
    // the values put just before.
    val additionalDotDesktopEntries = buildMap {
      newIconPath?.let { put("Icon", it.toString()) }
      dataFromFeed?.let {
        put("Comment", it.tool.description)
        it.build.startupWmClass?.let { wmClass ->
          put("StartupWMClass", wmClass)
        }
        putAll(it.build.dotDesktopExtraEntries)
      }
    }

    // On `+`, keys from the right-hand map win. For example, a feed entry "Categories" replaces
    // "Development;IDE;".
    val updatedDotDesktopEntries = mapOf(
      "Name" to toolInstance.channel.displayNameWithVersion(toolInstance.tool),
      "Exec" to "\"${toolInstance.channel.installationDirectory.resolve(launchCommand)}\" %u",
      "Version" to "1.0",
      "Type" to "Application",
      "Categories" to "Development;IDE;",
      "Terminal" to "false",
    ) + additionalDotDesktopEntries

    // Only the Icon value of the returned map is used below.
    val previousContents = dotDesktopAccessor.ensureDotDesktopFile(dotDesktopFilePath, updatedDotDesktopEntries)

    val previousIconPath = previousContents["Icon"]?.toPath()
    // Deletes only files under the icon cache folder, so an icon elsewhere, such as in the
    // installation, is never removed. An icon path that is still current is kept.
    if (previousIconPath != null && previousIconPath != newIconPath && previousIconPath in dotDesktopIconsCachePath) {
      fileSystem.delete(previousIconPath)
    }

    return toolInstance
  }
}
