/*
 * Gathers, per application type, the directories where IDE configuration or data may live, drawn
 * from feed items (remote entries plus local items), from the builds of available tools and from
 * installed tool instances. Feed-based results are strings, while tool-based results are
 * normalized okio paths. The feed-based functions share getAppsConfigDirs, which groups items by
 * application type and hands each group to a lambda. mergeWith lets a caller union maps from
 * several of these sources into one.
 */
package com.jetbrains.toolbox.projects.local.helper

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.expandEnvironmentVariables
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.getDefaultConfigDirectory
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.manager.OSIntegrationManager
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

object IntellijConfigProvider {
    /**
     * Unions each set from other into the receiver, creating an empty set for a missing key first;
     * repeated directories collapse because the values are sets.
     */
    fun MutableMap<ApplicationType, MutableSet<String>>.mergeWith(other: Map<ApplicationType, Set<String>>) {
        other.forEach { (appType, dirs) ->
            getOrPut(appType) { mutableSetOf() }.addAll(dirs)
        }
    }

    /**
     * A type whose items all lack a default directory still gets a key with an empty set, since
     * grouping happens before the lambda filters.
     */
    fun getDefaultConfigDirs(
        localItems: List<LocalFeedItem>,
        remoteFeed: List<ApplicationManagerModelRemoteEntry>,
    ): Map<ApplicationType, Set<String>> =
        getAppsConfigDirs(localItems, remoteFeed) { _, items ->
            items.mapNotNull { it.getDefaultConfigDir() }.toSet()
        }

    /**
     * Unlike the feed-based version, a type gets a key only when at least one of its builds has a
     * config directory.
     */
    fun getDefaultConfigDirs(availableTools: Map<ApplicationType, ToolWithVersions>): Map<ApplicationType, Set<Path>> =
        buildMap<ApplicationType, MutableSet<Path>> {
            availableTools.forEach { (toolId, toolWithVersions) ->
                toolWithVersions.versions
                    .flatMap { it.builds }
                    .forEach { build ->
                        val configDir = build.intelliJProperties?.defaultConfigDirectories?.config ?: return@forEach
                        // Environment variables are expanded before parsing, and normalize = true
                        // makes spellings of one directory that differ only by "." or ".."
                        // segments fall into one set entry.
                        getOrPut(toolId) { HashSet() } += configDir.expandEnvironmentVariables().toPath(normalize = true)
                    }
            }
        }

    fun getGuessedConfigDirs(
        localItems: List<LocalFeedItem>,
        remoteFeed: List<ApplicationManagerModelRemoteEntry>,
        osIntegrationManager: OSIntegrationManager,
    ): Map<ApplicationType, Set<String>> =
        getAppsConfigDirs(localItems, remoteFeed) { _, items ->
            items.getOldConfigDirs(osIntegrationManager).toSet()
        }

    fun getGuessedIDEDirs(
        availableTools: Map<ApplicationType, ToolWithVersions>,
        osIntegrationManager: OSIntegrationManager,
    ): Map<ApplicationType, Set<Path>> =
        buildMap<ApplicationType, MutableSet<Path>> {
            // A tool with no IntelliJ properties or no directory patterns is skipped and gets no
            // key.
            availableTools.forEach { (toolId, toolWithVersions) ->
                val guessedPaths = toolWithVersions.tool.intelliJProperties
                    ?.directoryPatterns
                    ?.toList()
                    ?.let(osIntegrationManager::getOldPaths)
                    ?.map { (_, path) -> path.toOkioPath(normalize = true) }
                    ?: return@forEach
                getOrPut(toolId) { mutableSetOf() } += guessedPaths
            }
        }

    fun getCustomDataDirs(installedTools: Iterable<ToolInstance>): Map<ApplicationType, Set<Path>> =
        buildMap<ApplicationType, MutableSet<Path>> {
            installedTools.forEach { toolInstance ->
                val customDataDir = toolInstance.channel.intellij?.dataLocation ?: return@forEach
                getOrPut(toolInstance.tool.toolId) { mutableSetOf() } +=
                    customDataDir.normalized()
            }
        }

    // Groups remote and local feed items by application type and applies func to each group.
    private fun getAppsConfigDirs(
        localItems: List<LocalFeedItem>,
        remoteFeed: List<ApplicationManagerModelRemoteEntry>,
        func: (ApplicationType, List<RemoteFeedItem>) -> Set<String>,
    ): Map<ApplicationType, Set<String>> {
        val remotes = remoteFeed.asSequence().flatMap { it.remoteItems }
        val locals = localItems.map { it.feedItem }
        // Remote items come before local ones, and groupBy keeps that order within each group.
        return remotes.plus(locals).groupBy { it.applicationType }
            .mapValues { (appType, items) ->
                func(appType, items)
            }
    }

    /**
     * Yields null when any step of the chain is null, which getDefaultConfigDirs drops through
     * mapNotNull.
     */
    private fun RemoteFeedItem.getDefaultConfigDir() =
        intelliJPlatform
            ?.defaultConfigDirectories
            ?.getDefaultConfigDirectory()
            ?.absolutePath

    private fun List<RemoteFeedItem>.getOldConfigDirs(osIntegrationManager: OSIntegrationManager) =
        this.mapNotNull { it.intelliJPlatform }
            .flatMap { intellijData ->
                val pathPatterns = intellijData.directoryPatterns
                // Every config entry of an item is resolved against that same item's directory
                // patterns, and the results are flattened into one set.
                intellijData.config.flatMap { osIntegrationManager.getOldConfigPaths(pathPatterns, it) }
            }
            .toSet()
}
