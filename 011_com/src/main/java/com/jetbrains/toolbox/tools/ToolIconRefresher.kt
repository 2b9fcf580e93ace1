/*
 * Refreshes a tool instance's icon from icon files found in its installation directory, acting as
 * a ToolRefreshHandler for ToolIconSideEffect. onRefresh gets candidate icon paths from the
 * available-tools state and resolves them under the channel's installation directory. It picks the
 * first existing file whose modification time differs from the last one recorded, then converts it
 * with ImageManager. The modification-time map persists across calls, so an unchanged icon file is
 * not converted again. A failed conversion keeps the previous icon.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolIconSideEffect
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import java.util.concurrent.ConcurrentHashMap

class ToolIconRefresher(
    private val imageManager: ImageManager,
    private val fileSystem: FileSystem,
    private val availableTools: StateFlow<AvailableTools>,
) : ToolRefreshHandler {

    override val sideEffects: Collection<SideEffect> = listOf(ToolIconSideEffect)

    // Last seen modification time per icon path, to skip icons that haven't changed
    private val pathToLastModifiedMap = ConcurrentHashMap<Path, Instant>()

    /**
     * Returns the same instance when there is no new icon to use, so callers can treat the result
     * as the refreshed instance in every case.
     */
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        val iconPathsFromAvailableTools: Collection<Path> = this.iconPathsFromAvailableTools(
            toolId = toolInstance.tool.toolId,
            buildNumber = toolInstance.tool.buildNumber
        )

        val possiblePaths = iconPathsFromAvailableTools.map { toolInstance.channel.installationDirectory.resolve(it) }

        // Null both when none of the paths exist and when the first existing file has not changed
        // since the last call.
        val path: Path? = possiblePaths.firstExistingIfUpdatedOrNull()

        return if (path != null) {
            Logger.info("Using icon path '$path' for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
            val icon = imageManager.convert(path)
            if (icon == null) Logger.warn("Couldn't process icon at path '$path'")
            // Only the tool's icon is replaced; when conversion returns null, the old icon stays,
            // but the new modification time has already been recorded.
            toolInstance.copy(
                tool = toolInstance.tool.copy(
                    icon = icon ?: toolInstance.tool.icon
                )
            )
        } else {
            Logger.trace("No bundled icon found for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
            toolInstance
        }
    }

    /**
     * Only the first existing path is considered, and later paths are never checked even if that
     * first one is unchanged. For example, the first call records time T with previous null and
     * returns the path. A second call with T returns null. After the file is touched to T2, the
     * path is returned again.
     */
    private fun Collection<Path>.firstExistingIfUpdatedOrNull(): Path? {
        for (path in this) {
            Logger.trace("Checking icon at '$path'")
            val lastModified = fileSystem.metadataOrNull(path)?.lastModifiedAtMillis?.let { Instant.fromEpochMilliseconds(it) }
            if (lastModified == null) {
                Logger.trace("Icon at '$path' doesn't exist, skipping")
                continue
            }

            // put stores the new time before the comparison, so each time is reported as new only
            // once.
            val previousLastModified = pathToLastModifiedMap.put(path,lastModified)
            return if (lastModified != previousLastModified) {
                Logger.debug("Using modified icon at '$path' (last modified $lastModified, previous last modified $previousLastModified)")
                path
            } else {
                Logger.trace("Not updating the icon at '$path' as it doesn't appear to have been modified")
                null
            }
        }
        return null
    }

    /**
     * Returns an empty set for an unknown tool. Otherwise it collects icon paths from every build
     * of every version into a HashSet, so duplicates collapse and iteration order is unspecified.
     */
    private fun iconPathsFromAvailableTools(toolId: ApplicationType, buildNumber: BuildNumber): Collection<Path> {

        val toolWithVersions = availableTools.value.tools[toolId] ?: return emptySet()

        val paths = HashSet<Path>()

        for (version in toolWithVersions.versions) {
            for (build in version.builds) {

                val iconPath = build.iconPath
                if (iconPath != null) {
                    // An exact build match returns only that build's icon path, so the caller
                    // checks just this one path.
                    if (build.id == buildNumber) {
                        return listOf(iconPath)
                    }
                    paths.add(iconPath)
                }
            }
        }

        return paths
    }
}
