/*
 * Writes or refreshes the .desktop launcher entry for an installed tool and tidies its cached
 * icon. onRefresh exits unchanged if there is no launch command or no desktop file name. It then
 * resolves an icon path from the image manager, from a local scan or from a newly written cache
 * file. It adds metadata from the single matching build and hands the entries to
 * DotDesktopAccessor. Afterwards it deletes a previously referenced icon in the cache folder if
 * that icon is no longer the target. runAfter declares ToolIconSideEffect as a dependency.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolIconSideEffect
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.loadToolBuilds
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

class DotDesktopFileRefresher(
    private val availableTools: AvailableToolsFacade,
    private val dotDesktopAccessor: DotDesktopAccessor,
    private val imageManager: ImageManager,
    private val toolScanner: LocalToolScanner,
    private val dotDesktopFileCommonPath: Path,
    private val dotDesktopIconsCachePath: Path,
    private val fileSystem: FileSystem
) : OsIntegration, ToolRefreshHandler {
    override val runAfter: Collection<SideEffect> = listOf(ToolIconSideEffect)
    
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        val command = toolInstance.launchCommand ?: return toolInstance
        
        // The name comes from DotDesktopFileNameGenerator's extension and is resolved under
        // dotDesktopFileCommonPath.
        val dotDesktopFileName = toolInstance.channel.dotDesktopFileChannelExtension?.dotDesktopFileName ?: return toolInstance

        val dotDesktopFilePath = dotDesktopFileCommonPath.resolve(dotDesktopFileName)

        // try to see if we have the icon for this already
        val alreadyAvailableIconPath = (toolInstance.tool.bundledIcon ?: toolInstance.tool.icon)?.let { icon ->
            imageManager.getPathOrNull(icon)
        } ?: run {
            // The installation directory is scanned only when neither the bundled icon nor the
            // icon resolves to a path.
            toolScanner.scanTool(toolInstance.channel.installationDirectory)?.icon?.let { iconId ->
                imageManager.getPathOrNull(iconId)
            }
        }

        // singleOrNull gives null for zero or for several matching builds, and then Comment,
        // StartupWMClass and the extra entries are all left out.
        val firstBuild = availableTools.builds.loadToolBuilds(
            toolInstance.tool.toolId,
            toolInstance.tool.versionName,
            toolInstance.tool.buildNumber
        ).singleOrNull()
        
        // writeIconIfNecessary may return null, and in that case no Icon key is written.
        val targetIconPath = alreadyAvailableIconPath
            // we don't have an icon, lets just write one in the folder
            ?: fileSystem.writeIconIfNecessary(imageManager, dotDesktopIconsCachePath, toolInstance, dotDesktopFileName)
        
        val additionalEntries = buildMap {
            if (targetIconPath != null) {
                put("Icon", targetIconPath.toString())
            }

            if (firstBuild != null) {
                put("Comment", firstBuild.tool.description)
                firstBuild.build.startupWmClass?.let {
                    put("StartupWMClass", it)
                }

                // Extra entries go in last, so they overwrite Icon, Comment or StartupWMClass when
                // a key repeats.
                putAll(firstBuild.build.dotDesktopExtraEntries)
            }
        }
        
        // With map +, the right side wins, so additionalEntries can override any default here,
        // such as Categories. The cast requires the tool to be an EphemeralTool. Exec quotes the
        // command and appends the %u URL field code.
        val defaultValues: Map<String, String> = mapOf(
            "Name" to toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool),
            "Exec" to "\"$command\" %u",
            "Version" to "1.0",
            "Type" to "Application",
            "Categories" to "Development;IDE;",
            "Terminal" to "false"
        ) + additionalEntries

        val existingValues = dotDesktopAccessor.ensureDotDesktopFile(dotDesktopFilePath, defaultValues)

        // The Icon value returned by the accessor is the one the file held, which may be an older
        // path.
        val existingIconPath = existingValues["Icon"]?.toPath()

        // Deletion needs all three conditions, so icons outside dotDesktopIconsCachePath, such as
        // those from the image manager, are never removed.
        if (existingIconPath != null
            && existingIconPath != targetIconPath
            && dotDesktopIconsCachePath.contains(existingIconPath)
        ) {
            fileSystem.delete(existingIconPath)
        }
        
        // The instance is returned unchanged, because every effect happens on the file system.
        return toolInstance
    }
}
