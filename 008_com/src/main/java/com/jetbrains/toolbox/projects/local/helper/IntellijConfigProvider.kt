/*
 * Gathers directory paths per ApplicationType from three sources: config directories declared by
 * available builds, existing directories matched by each tool's directory patterns, and custom
 * data locations of installed tools. Each function builds its own map from scratch and shares no
 * state, so they can be called in any order. Paths go into HashSets, so duplicates within one tool
 * collapse.
 */
package com.jetbrains.toolbox.projects.local.helper

import com.jetbrains.toolbox.expandEnvironmentVariables
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import okio.Path
import okio.Path.Companion.toPath

object IntellijConfigProvider {

    /**
     * Default config directories declared by the builds of each available tool.
     */
    fun getDefaultConfigDirs(availableTools: Map<ApplicationType, ToolWithVersions>): Map<ApplicationType, Set<Path>> {
        // A tool gets an entry only once one of its builds declares a config directory; tools
        // without one are absent rather than mapped to an empty set.
        return buildMap<ApplicationType, MutableSet<Path>> {
            for ((toolId, value) in availableTools) {
                for (buildToBeInstalled in value.versions.flatMap { r -> r.builds }) {
                    val configDir = buildToBeInstalled.intelliJProperties?.defaultConfigDirectories?.config
                        ?: continue
                    // Environment variables are expanded before the string becomes a path, and
                    // toPath(true) normalizes it so equivalent spellings deduplicate in the set.
                    computeIfAbsent(toolId) { HashSet() }
                        .add(expandEnvironmentVariables(configDir).toPath(true))
                }
            }
        }
    }

    /**
     * Existing directories matching the directory patterns of each available tool.
     */
    fun getGuessedIDEDirs(
        availableTools: Map<ApplicationType, ToolWithVersions>,
        osIntegrationManager: OSIntegrationManager
    ): Map<ApplicationType, Set<Path>> {
        return buildMap<ApplicationType, MutableSet<Path>> {
            for ((toolId, value) in availableTools) {
                val properties = value.tool.intelliJProperties ?: continue
                val patterns = properties.directoryPatterns
                // Only the second element of each returned pair is kept as the directory.
                val oldDirs = osIntegrationManager
                    .getOldPaths(patterns.toList())
                    .map { p -> p.second }
                // Unlike the other two functions, any tool with IntelliJ properties gets an entry
                // here, even when no directories are found.
                computeIfAbsent(toolId) { HashSet() }.addAll(oldDirs)
            }
        }
    }

    /**
     * Custom data locations configured for the installed tools.
     */
    fun getCustomDataDirs(installedTools: Iterable<ToolInstance>): Map<ApplicationType, Set<Path>> {
        return buildMap<ApplicationType, MutableSet<Path>> {
            for (toolInstance in installedTools) {
                val intellij = toolInstance.channel.intellij ?: continue
                val customDataDir = intellij.dataLocation ?: continue
                // Keyed by the tool's id, so several installed instances of the same tool merge
                // into one set.
                val type = toolInstance.tool.toolId
                computeIfAbsent(type) { HashSet() }.add(customDataDir.normalized())
            }
        }
    }

}
