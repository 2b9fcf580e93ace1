/*
 * Refreshes a tool instance's icon during a refresh pass. onRefresh asks the available-tools
 * facade for icon paths, resolves them against the channel's installation directory, and picks the
 * first existing one only if its modification time differs from the one last recorded. Those times
 * live in a concurrent map shared across calls, so an unchanged file is not converted again and
 * the instance comes back as is. A chosen file goes through the image manager, and the resulting
 * handle becomes the tool's icon in a copied instance.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolIconSideEffect
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import com.jetbrains.toolbox.tools.provider.queryBuildsOrNull

import java.util.concurrent.ConcurrentHashMap

import kotlinx.datetime.Instant

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

/**
 * Updates the tool's icon if it changes upon refresh.
 */
class ToolIconRefresher(
    private val imageManager: ImageManager,
    private val fileSystem: FileSystem,
    private val availableTools: AvailableToolsFacade,
) : ToolRefreshHandler {
    override val sideEffects: Collection<SideEffect> = listOf(ToolIconSideEffect)
    /**
     * Last seen modification time per resolved path. It persists across refreshes, so the first
     * check of any path counts as updated.
     */
    private val pathToLastModifiedMap = ConcurrentHashMap<Path, Instant>()

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        val toolId = toolInstance.tool.toolId
        val buildNumber = toolInstance.tool.buildNumber

        val iconPaths = iconPathsFromAvailableTools(toolId, buildNumber).map { relativePath ->
            toolInstance.channel.installationDirectory.resolve(relativePath)
        }

        val pathToUse = iconPaths.firstExistingIfUpdatedOrNull() ?: run {
            Logger.trace("No bundled icon found for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
            return toolInstance
        }

        Logger.info("Using icon path '$pathToUse' for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")

        // A null handle means conversion failed. The timestamp was already stored, so the same
        // unchanged file is not retried on later refreshes.
        val imageHandle = imageManager.convert(pathToUse) ?: run {
            Logger.warn("Couldn't process icon at path '$pathToUse'")
            return toolInstance
        }

        // Only the icon changes; the channel and the other tool fields carry over through the
        // copies.
        return toolInstance.copy(tool = toolInstance.tool.copy(icon = imageHandle))
    }

    /**
     * Looks only at the first existing path: returns it if its modification time changed since the last check,
     * otherwise null.
     */
    private fun Collection<Path>.firstExistingIfUpdatedOrNull(): Path? {
        for (iconPath in this) {
            Logger.trace("Checking icon at '$iconPath'")

            val newLastModified = fileSystem.metadataOrNull(iconPath)
                ?.lastModifiedAtMillis
                ?.let { Instant.fromEpochMilliseconds(it) }

            if (newLastModified == null) {
                Logger.trace("Icon at '$iconPath' doesn't exist, skipping")
                continue
            }

            // put stores the new time and returns the old one in one step. A first sighting
            // returns null, which never equals a real Instant, so that path is used.
            val previousLastModified = pathToLastModifiedMap.put(iconPath, newLastModified)
            if (newLastModified != previousLastModified) {
                Logger.debug(
                    "Using modified icon at '$iconPath' (last modified $newLastModified, previous last modified $previousLastModified)"
                )
                return iconPath
            }

            Logger.trace("Not updating the icon at '$iconPath' as it doesn't appear to have been modified")
            return null
        }

        return null
    }

    private suspend fun iconPathsFromAvailableTools(
        toolId: ToolId,
        buildNumber: BuildNumber,
    ): Collection<Path> {
        // Prefer the icon of the exact build; otherwise fall back to the icons of all available builds.
        availableTools.builds.queryBuildOrNull(BuildPredicate.Single.Specific(toolId, buildNumber))
            ?.build?.iconPath?.let { listOf(it) }?.let { return it }

        // A null query result becomes an empty list, and builds without an icon path are dropped.
        return availableTools.builds.queryBuildsOrNull(BuildPredicate.Multiple.All(toolId))
            ?.map { it.build }
            ?.mapNotNull { it.iconPath }
            ?: emptyList()
    }
}
