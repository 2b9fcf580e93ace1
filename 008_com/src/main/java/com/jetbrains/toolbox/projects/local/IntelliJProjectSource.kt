/*
 * Finds recently opened local projects by reading IDE recent-projects files and pairs each project
 * with ways to open it. For every available tool that has IntelliJ properties, candidate files
 * come from installed tools' data dirs, default config dirs and guessed IDE dirs. Each file is
 * parsed only when it is new or changed, and its results are stored in the shared ProjectCache
 * keyed by path. Installs or instance changes in ToolManager emit an update request. The base
 * class receives the cache manager and a 500 ms duration.
 */
package com.jetbrains.toolbox.projects.local

import com.jetbrains.toolbox.ProjectCache
import com.jetbrains.toolbox.ProjectCacheItem
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.projects.ProjectSource
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.projects.local.helper.IntellijConfigProvider
import com.jetbrains.toolbox.projects.local.helper.IntellijProjectDetector
import com.jetbrains.toolbox.projects.local.helper.LocalProjectsHelper
import com.jetbrains.toolbox.projects.local.helper.OpenItemHelperImpl
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class IntelliJProjectSource(
    private val toolManager: ToolManager,
    private val availableToolProvider: AvailableToolProvider,
    private val cache: ProjectCache,
    private val osIntegrationManager: OSIntegrationManager,
    cacheManager: CacheManager<List<LocalProject>>,
    private val intellijProjectDetector: IntellijProjectDetector,
    private val openItemHelper: OpenItemHelperImpl,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val fileSystem: FileSystem,
    coroutineScope: CoroutineScope,
) : ProjectSource<LocalProject>(cacheManager, 500.toDuration(DurationUnit.MILLISECONDS)) {

    init {
        coroutineScope.launch {
            // collectLatest keeps only the newest transition; only Installed and
            // ToolInstanceChanged events request a refresh, and every other event is ignored.
            toolManager.transitions.collectLatest { (_, _, event) ->
                if (event is ChannelEvent.Installed || event is ChannelEvent.ToolInstanceChanged) {
                    updateRequest.emit(ProjectSourceUpdateReason.LOCAL_TOOLS_CHANGED)
                }
            }
        }
    }

    override suspend fun getProjects(): List<LocalProject> {
        Logger.info("Detecting recent projects")
        // Any Throwable during detection is logged and replaced by an empty list, so mergeProjects
        // still runs and the result is empty.
        val localProjects = try {
            val installedTools = buildMap {
                // Takes a snapshot of the current model; channels whose state gives no tool
                // instance are left out of the map.
                toolManager.model.value.forEach { (channelId, channelState) ->
                    // channels without a usable tool instance are skipped
                    val instance = channelState.toToolInstanceOrNull() ?: return@forEach
                    put(channelId, instance)
                }
            }
            val availableTools = availableToolProvider.state.value.tools
            findItemsProjects(installedTools, availableTools)
        } catch (t: Throwable) {
            Logger.error(t, "Failed to find projects")
            emptyList()
        }

        return LocalProjectsHelper.mergeProjects(localProjects)
    }

    private suspend fun findItemsProjects(
        installedTools: Map<ChannelId, ToolInstance>,
        availableTools: Map<ApplicationType, ToolWithVersions>
    ): List<LocalProject> {

        val result = ArrayList<LocalProject>()
        // All three maps are looked up below by the available tool's ApplicationType; a missing
        // key counts as no directories.
        val pathsToInstalledTools = IntellijConfigProvider.getCustomDataDirs(installedTools.values)
        val pathsToAvailableTools = IntellijConfigProvider.getDefaultConfigDirs(availableTools)
        val pathsToIdeProductDirs = IntellijConfigProvider.getGuessedIDEDirs(availableTools, osIntegrationManager)

        // A failure for one tool is caught inside the loop, so the other tools are still
        // processed.
        availableTools.forEach { (toolId, tool) ->
            try {
                val intellij = tool.tool.intelliJProperties ?: return@forEach
                // The set drops duplicates when the same file is reached through more than one
                // directory source.
                val paths = mutableSetOf<Path>()

                paths.addAll(
                    (pathsToInstalledTools[toolId] ?: emptySet())
                        .flatMap { path -> dataDirToPaths(path, intellij.recentProjectsFilenames) }
                )

                paths.addAll(
                    (pathsToAvailableTools[toolId] ?: emptySet())
                        .flatMap { path -> configDirToPaths(path, intellij.recentProjectsFilenames) }
                )

                paths.addAll(
                    (pathsToIdeProductDirs[toolId] ?: emptySet())
                        .flatMap { path -> ideDirToPaths(path, intellij.recentProjectsFilenames) }
                )

                // Files that have no metadata or no modification time are skipped without being
                // parsed.
                paths.forEach { path ->
                    val fileMetaData = fileSystem.metadataOrNull(path) ?: return@forEach
                    val lastModified = fileMetaData.lastModifiedAtMillis ?: return@forEach

                    // The file is re-parsed only if it is not cached or is newer than the cached
                    // time. For example, with a cached time of 1000 and a file time of 1500 it is
                    // parsed again; with a file time of 1000 the cache is reused.
                    val hasNewerContent = !cache.cached(path.toString()) || cache.lastModified(path.toString()) < lastModified
                    if (hasNewerContent) {
                        val items = intellijProjectDetector.detectProjectsFromFile(path, showSingleProject = intellij.showSingleProject)
                        cache.update(path.toString(), ProjectCacheItem(items, lastModified))
                    }

                    val foundItems = cache.getProjects(path.toString()).map { item ->
                        val matchingInstalledTools = installedTools.filterValues { value ->
                            val configDir = intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(value)
                            configDir?.contains(path) == true
                        }
                        // Similar instances have the same tool id but did not match the file, so
                        // they get an open item with Instant.DISTANT_PAST instead of the project's
                        // time.
                        val similarInstalledTools = installedTools.filterValues { value->
                            !matchingInstalledTools.values.contains(value) && value.tool.toolId == toolId
                        }

                        val items = buildSet {
                            matchingInstalledTools.forEach { (channel, toolInstance) ->
                                add(openItemHelper.getOpenItem(channel, toolInstance, item.lastModified))
                            }
                            similarInstalledTools.forEach { (channel, value) ->
                                add(
                                    openItemHelper.getOpenItem(
                                        channel,
                                        value,
                                        Instant.DISTANT_PAST
                                    )
                                )
                            }
                            // If no installed instance fits, the project falls back to an open
                            // item for the tool's stable build.
                            if (matchingInstalledTools.isEmpty() && similarInstalledTools.isEmpty()) {
                                add(openItemHelper.getOpenItem(tool.stableToolBuild, item.lastModified))
                            }
                        }
                        // New open items are appended to the item's existing ones, and buildSet
                        // drops duplicates among the new ones.
                        item.copy(newOpenItems = item.newOpenItems + items)
                    }
                    result.addAll(foundItems)
                }
            } catch (e: Exception) {
                // The warning names the tool id, and the loop then continues with the next tool.
                Logger.warn(e, "Error during processing $toolId")
            }
        }
        return result
    }

    /**
     * Builds <configDir>/options/<filename> for each name and keeps only files that exist.
     */
    private fun configDirToPaths(configDir: Path, recentProjectsFilenames: Iterable<String>): Set<Path> = recentProjectsFilenames
        .map { filename -> configDir.resolve("options").resolve(filename) }
        .filter { fileSystem.exists(it) }
        .toSet()

    /**
     * A data dir keeps its config under a "config" subdirectory.
     */
    private fun dataDirToPaths(dataDir: Path, recentProjectsFilenames: Iterable<String>): Set<Path> =
        configDirToPaths(dataDir.resolve("config"), recentProjectsFilenames)

    /**
     * The layout of a guessed IDE dir is not known, so both the config layout and the data layout
     * are tried and their results are combined.
     */
    private fun ideDirToPaths(ideDir: Path, recentProjectsFilenames: Iterable<String>): Set<Path> = buildSet {
        addAll(configDirToPaths(ideDir, recentProjectsFilenames))
        addAll(dataDirToPaths(ideDir, recentProjectsFilenames))
    }
}
