/*
 * Finds recent IntelliJ-platform projects by reading recent-projects files under the config
 * directories of local, remote and available tools, and caches each file's parsed projects by its
 * modification time in the shared ProjectCache. The init block launches two collectors that emit
 * update requests when the application model changes or a tool is installed or changed.
 * getProjects then reads the current model, merges default and guessed config directories into the
 * instance maps, and runs two detection passes: one over feed items that fills openItems, one over
 * tool-manager tools that fills newOpenItems. The results of both passes are combined by
 * LocalProjectsHelper.mergeProjects.
 */
package com.jetbrains.toolbox.projects.local

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.ProjectCache
import com.jetbrains.toolbox.ProjectCacheItem
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.datamodel.ApplicationManagerModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelHolder
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.intellij.plugins.getIntelliJConfigDirectory
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.manager.OSIntegrationManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.managers.CacheManagerImpl
import com.jetbrains.toolbox.projects.ProjectSource
import com.jetbrains.toolbox.projects.local.helper.IntellijConfigProvider
import com.jetbrains.toolbox.projects.local.helper.IntellijProjectDetector
import com.jetbrains.toolbox.projects.local.helper.LocalProjectsHelper
import com.jetbrains.toolbox.projects.local.helper.OpenItemManager
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

class IntelliJProjectSource(
    private val modelHolder: ApplicationManagerModelHolder,
    private val toolManager: ToolManager,
    private val availableToolProvider: AvailableToolProvider,
    private val cache: ProjectCache,
    private val osIntegrationManager: OSIntegrationManager,
    cacheManager: CacheManagerImpl<List<LocalProject>>,
    private val intellijProjectDetector: IntellijProjectDetector,
    private val openItemManager: OpenItemManager,
    private val vmOptionsManager: VmOptionsManager,
    private val fileSystem: FileSystem,
    context: CoroutineContext,
) : ProjectSource(cacheManager, 0.5.toDuration(DurationUnit.SECONDS), context) {

    /**
     * Config directory strings per application type, merged in by each getProjects call and never
     * cleared by this class; getConfigPaths appends options/<filename> to each one.
     */
    private val defaultConfigDirs: MutableMap<ApplicationType, Set<String>> = mutableMapOf()
    /**
     * Unlike defaultConfigDirs, getConfigPaths uses these entries as finished file paths and adds
     * them without appending anything or checking that they exist.
     */
    private val guessedConfigPaths: MutableMap<ApplicationType, Set<String>> = mutableMapOf()

    /**
     * Snapshots of the last model seen, read and replaced only by projectsUpdateReason to classify
     * what changed.
     */
    private var localEntries: List<ApplicationManagerModelLocalEntry> = listOf()
    private var remoteEntries: List<ApplicationManagerModelRemoteEntry> = listOf()

    init {
        // collectLatest cancels a pending emit for an older model when a newer one arrives, so
        // every model that is processed yields exactly one update request.
        launch {
            modelHolder.model.collectLatest { model ->
                updateRequest.emit(projectsUpdateReason(model))
            }
        }

        launch {
            // Only the third component, the new state, is inspected; every transition other than
            // Installed or ToolInstanceChanged is ignored.
            toolManager.transitions.collectLatest { (_, _, newState) ->
                when (newState) {
                    is ChannelEvent.Installed, is ChannelEvent.ToolInstanceChanged -> {
                        updateRequest.emit(ProjectSourceUpdateReason.LOCAL_TOOLS_CHANGED)
                    }

                    else -> Unit
                }
            }
        }
    }

    /**
     * Local changes are checked first, so if both lists changed the reason is LOCAL_TOOLS_CHANGED.
     * Because the snapshots start empty, the first model with any local entries reports a local
     * change.
     */
    private fun projectsUpdateReason(model: ApplicationManagerModel): ProjectSourceUpdateReason {
        val reason = when {
            localEntries != model.localEntries -> ProjectSourceUpdateReason.LOCAL_TOOLS_CHANGED
            remoteEntries != model.remoteEntries -> ProjectSourceUpdateReason.REMOTE_TOOLS_CHANGED
            else -> ProjectSourceUpdateReason.UNKNOWN_REASON
        }

        // Stores the snapshots after comparing, so each call compares against the previous model;
        // calling this twice with the same model gives UNKNOWN_REASON the second time.
        localEntries = model.localEntries
        remoteEntries = model.remoteEntries

        return reason
    }

    override suspend fun getProjects(): List<LocalProject> {
        // A single snapshot of the model is used for the whole detection run.
        val model = modelHolder.model.value

        val dataLocations: MutableMap<ApplicationType, MutableList<String>>  = hashMapOf()
        val customNames: MutableMap<String, String> = mutableMapOf()
        val localItems = mutableListOf<LocalFeedItem>()
        // Entries still installing are skipped completely: they add no custom name, no data
        // location and no local item.
        model.localEntries.filterNot { it.isInstalling() }.forEach { local ->
            local.customName?.let { customNames[local.localItem.installDir] = it }
            // Empty data locations are dropped; the others are grouped by the root item's
            // application type so getConfigPaths can look them up.
            local.settingsModel.intellij?.dataLocation?.takeIf { it.isNotEmpty() }?.let { userPath ->
                val type = local.rootItem.applicationType
                dataLocations.computeIfAbsent(type) { mutableListOf() }.add(userPath)
            }
            localItems.add(local.localItem)
        }
        val remoteFeed = model.remoteEntries
        // Both merges update instance maps that getConfigPaths reads, so they must run before
        // findItemsProjects below.
        IntellijConfigProvider.mergeWith(
            defaultConfigDirs,
            IntellijConfigProvider.getDefaultConfigDirs(localItems, remoteFeed)
        )

        IntellijConfigProvider.mergeWith(
            guessedConfigPaths,
            IntellijConfigProvider.getGuessedConfigDirs(localItems, remoteFeed, osIntegrationManager)
        )

        // Remote items are only considered for application types that have no local item.
        val remoteItems = getFilteredRemoteItems(localItems, remoteFeed)

        Logger.info("Detecting recent projects")
        // Any failure in the three passes discards all of them, so the result becomes the merge of
        // an empty list instead of an exception.
        val detectedProjects = try {
            val localItemsProjects =
                findItemsProjects(localItems, dataLocations, customNames) { localItem -> localItem.feedItem }
            val remoteItemsProjects =
                findItemsProjects(remoteItems, dataLocations) { remoteFeedItem -> remoteFeedItem }
            // Only channels whose tool is an InstalledTool are kept, keyed by channel id.
            val installedTools = toolManager.model.value.mapNotNull {
                val channel = it.value.channel
                (it.value.tool as? InstalledTool)?.let { installedTool ->
                    it.key to ToolInstance(channel, installedTool)
                }
            }.toMap()

            //give openItems to projects for installed tools
            val newOpenItemProjects = findItemsProjects(installedTools, availableToolProvider.state.value.tools)

            // The same project can come from several passes or files; mergeProjects is what
            // combines such duplicates.
            localItemsProjects + remoteItemsProjects + newOpenItemProjects
        } catch (t: Throwable) {
            Logger.error(t, "Failed to find projects")
            emptyList()
        }

        return LocalProjectsHelper.mergeProjects(
            detectedProjects
        )
    }

    private fun getFilteredRemoteItems(
        localItems: List<LocalFeedItem>,
        remoteFeed: List<ApplicationManagerModelRemoteEntry>
    ): List<RemoteFeedItem> {

        // Seeded with every local application type so that remote entries of those types are
        // skipped.
        val appTypes = mutableSetOf<ApplicationType>()

        val remoteItems = mutableListOf<RemoteFeedItem>()
        localItems.asSequence().map { it.localItemApplicationType }.forEach {
            appTypes.add(it)
        }

        // The type is added after the check, so only the first remote entry of each uncovered type
        // is kept. Example: local type A, remote types A, B, B gives only the first B root item.
        remoteFeed.forEach { entry ->
            val appType = entry.applicationType
            if (!appTypes.contains(appType)) {
                remoteItems.add(entry.rootItem)
            }
            appTypes.add(appType)
        }

        return remoteItems
    }

    /**
     * getRemoteFeedItem maps each item to its feed item; items whose feed item has no
     * intelliJPlatform are skipped. Custom names apply only when the item is a LocalFeedItem.
     */
    private fun <T> findItemsProjects(
        items: List<T>,
        dataLocations: Map<ApplicationType, List<String>>,
        customNames: Map<String, String> = emptyMap(),
        getRemoteFeedItem: (T) -> RemoteFeedItem
    ): MutableList<LocalProject> {
        val result = mutableListOf<LocalProject>()
        items.forEach { item ->
            val itemFeed = getRemoteFeedItem(item)
            itemFeed.intelliJPlatform?.let { productInfo ->
                try {
                    // Each config entry of the product has its own recent-projects filename and
                    // showSingleProject setting, and so its own candidate paths.
                    productInfo.config.forEach { config ->
                        val paths = getConfigPaths(
                            itemFeed.applicationType,
                            config.recentProjectsFilename,
                            dataLocations[itemFeed.applicationType].orEmpty()
                        )

                        val customName = (item as? LocalFeedItem)?.installDir?.let { customNames[it] }
                        // Missing files are skipped. A file is parsed again only when it is not
                        // cached or the cached timestamp is older. Example: cached 1000 and file
                        // 1500 means it is parsed again; cached 1500 and file 1500 reuses the
                        // cache.
                        paths.map { File(it) }.filter { it.exists() }.forEach { f ->
                            if (!cache.cached(f.absolutePath) || cache.lastModified(f.absolutePath) < f.lastModified()) {
                                val projects = intellijProjectDetector.detectProjectsFromFile(
                                    f.toOkioPath(),
                                    showSingleProject = config.showSingleProject
                                )

                                cache.update(
                                    f.absolutePath,
                                    ProjectCacheItem(projects, f.lastModified())
                                )
                            }

                            // Each cached project is returned as a copy with one open item for
                            // this item appended to its openItems.
                            result += cache.getProjects(f.absolutePath).map { project ->
                                val openItem = openItemManager.getOpenItem(item, customName, project.lastModified)
                                project.copy(
                                    openItems = project.openItems + openItem,
                                )
                            }
                        }
                    }
                } catch (t: Throwable) {
                    // A failure for one item is logged and the remaining items are still
                    // processed.
                    Logger.warn(t, "Error during processing $item")
                }
            }
        }
        return result
    }

    /**
     * This pass works from the tool manager's installed tools and the available tool catalogue,
     * and its open items go to newOpenItems instead of openItems.
     */
    private fun findItemsProjects(
        installedTools: Map<ChannelId, ToolInstance>,
        availableTools: Map<ApplicationType, ToolWithVersions>,
    ): MutableList<LocalProject> {
        val result = mutableListOf<LocalProject>()

        // Three kinds of directory lookup keyed by tool id: custom data dirs of installed tools,
        // default config dirs and guessed IDE dirs.
        val customDataDirs = IntellijConfigProvider.getCustomDataDirs(installedTools.values)
        val defaultConfigDirs = IntellijConfigProvider.getDefaultConfigDirs(availableTools)
        val guessedIdeDirs = IntellijConfigProvider.getGuessedIDEDirs(availableTools, osIntegrationManager)

        availableTools.forEach { (toolId, toolWithVersions) ->
            try {
                // Tools without intelliJProperties contribute nothing.
                val intelliJProperties = toolWithVersions.tool.intelliJProperties ?: return@forEach

                // Converting to a set drops a file that is reached through more than one directory
                // source.
                val pathsSet: Set<Path> =
                    (
                        customDataDirs[toolId].orEmpty().flatMap {
                            dataDirToPaths(it, intelliJProperties.recentProjectsFilenames)
                        } + defaultConfigDirs[toolId].orEmpty().flatMap {
                            configDirToPaths(it, intelliJProperties.recentProjectsFilenames)
                        } + guessedIdeDirs[toolId].orEmpty().flatMap {
                            ideDirToPaths(it, intelliJProperties.recentProjectsFilenames)
                        }
                        ).toSet()

                pathsSet.forEach { configPath ->
                    val lastModified = fileSystem.metadataOrNull(configPath)?.lastModifiedAtMillis ?: return@forEach

                    if (
                        !cache.cached(configPath.toString()) ||
                        cache.lastModified(configPath.toString()) < lastModified
                    ) {
                        val projects = intellijProjectDetector.detectProjectsFromFile(
                            configPath,
                            showSingleProject = intelliJProperties.showSingleProject
                        )
                        cache.update(configPath.toString(), ProjectCacheItem(projects, lastModified))
                    }

                    result += cache.getProjects(configPath.toString()).map { project ->
                        val matchingInstalledTools = installedTools.filterValues { installedTool ->
                            installedTool.getIntelliJConfigDirectory(vmOptionsManager)?.contains(configPath) == true
                        }
                        // Similar tools share this toolId but did not match by directory; their
                        // open items get Instant.DISTANT_PAST instead of the project's timestamp.
                        val similarInstalledTools = installedTools.filterValues {
                            !matchingInstalledTools.values.contains(it) && it.tool.toolId == toolId
                        }
                        val openItems = mutableSetOf<OpenItem>().apply {
                            matchingInstalledTools.forEach { (channelId, installedTool) ->
                                add(openItemManager.getOpenItem(channelId, installedTool, project.lastModified))
                            }
                            similarInstalledTools.forEach { (channelId, installedTool) ->
                                add(
                                    openItemManager.getOpenItem(channelId, installedTool, Instant.DISTANT_PAST)
                                )
                            }
                        }
                        // If no installed tool applies, the project still gets one open item built
                        // from the tool's stable build.
                        if (matchingInstalledTools.isEmpty() && similarInstalledTools.isEmpty()) {
                            val stableToolBuild = toolWithVersions.stableToolBuild
                            openItems.add(openItemManager.getOpenItem(stableToolBuild, project.lastModified))
                        }
                        project.copy(newOpenItems = project.newOpenItems + openItems)
                    }
                }
            } catch (e: Exception) {
                Logger.warn(e, "Error during processing $toolId")
            }
        }

        return result
    }

    /**
     * Builds configDir/options/<name> for each filename and keeps only files that exist. Example:
     * dir X with names a and b, where only a exists, gives {X/options/a}.
     */
    private fun configDirToPaths(
        configDir: Path,
        recentProjectsFilenames: Iterable<String>,
    ): Set<Path> =
        recentProjectsFilenames
            .map { configDir / "options" / it }
            .filter { fileSystem.exists(it) }.toSet()

    /**
     * A data directory holds its config under config, so the result is
     * dataDir/config/options/<name>.
     */
    private fun dataDirToPaths(
        dataDir: Path,
        recentProjectsFilenames: Iterable<String>,
    ): Set<Path> =
        configDirToPaths(dataDir / "config", recentProjectsFilenames)

    /**
     * An IDE directory is tried both as a config directory and as a data directory, and the union
     * of both results is returned.
     */
    private fun ideDirToPaths(
        ideDir: Path,
        recentProjectsFilenames: Iterable<String>
    ): Set<Path> =
        configDirToPaths(ideDir, recentProjectsFilenames) +
            dataDirToPaths(ideDir, recentProjectsFilenames)

    /**
     * Returns candidate paths in the order guessed, default, custom. Only the default paths are
     * checked for existence here, and duplicates are not removed; the caller skips files that do
     * not exist.
     */
    private fun getConfigPaths(
        applicationType: ApplicationType,
        recentProjectsFilename: String,
        customDataLocations: List<String>
    ): List<String> {

        val guessedPaths = guessedConfigPaths[applicationType]
        val paths: MutableList<String> = guessedPaths?.toMutableList() ?: mutableListOf()

        defaultConfigDirs[applicationType]?.let { defDirs ->
            paths.addAll(
                defDirs.map { File(it)/"options"/recentProjectsFilename }.filter { it.exists() }.map { it.absolutePath }
            )
        }

        customDataLocations.forEach { dataLoc ->
            if (dataLoc.isNotEmpty()) {
                // Example: data location D gives D/config/options/<recentProjectsFilename>.
                val p = File(dataLoc)/"config"/"options"/recentProjectsFilename
                paths.add(p.absolutePath)
            }
        }
        return paths
    }
}
