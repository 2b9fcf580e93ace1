package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.expanded
import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolsInfoOrNull

import java.io.IOException
import java.util.regex.Pattern

import kotlin.time.Duration

import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import okio.Path
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

class LeftoverIDEDirectoryProviderImpl(
    private val availableToolsFacade: AvailableToolsFacade,
    private val toolManager: ToolManager,
    private val fileSystem: okio.FileSystem,
    private val settings: StateFlow<SelfSettings>,
    private val clock: Clock,
) : LeftoverIDEDirectoryProvider {

    private val gracePeriod: Duration
        get() = settings.value.internal.leftoverGracePeriod

    /**
     * @return a map from each leftover tool version to its leftover directory paths
     */
    override suspend fun getLeftoverIDEDirectoryPaths(): Map<LeftoverTool, Set<Path>> = buildMap {
        val availableTools = availableToolsFacade.tools.queryToolsInfoOrNull(ToolPredicate.All)?.first.orEmpty()
        val installedTools = toolManager.model.value

        // Read from settings on every call, so changes to the grace period apply without a
        // restart.
        val gracePeriodStart = (clock.now() - gracePeriod)

        /**
         * All the directories that are used by the currently installed IDEs
         */
        val installedToolDirectories = installedTools.values
            .filter { it.channel.intellij != null && it.channel.intellij?.configDirectoriesOverride == null }
            .mapNotNull { it.tool.intellijExtension?.defaultConfigDirectories }
            .flatMap { listOf(it.config, it.system, it.plugins, it.logs) }
            .map { it.expanded }
            .toSet()

        /**
         * A list of all known IDEs and their directory patterns
         */
        val toolDirectories =
            availableTools.flatMap {
                it.intelliJProperties?.directoryPatterns?.map { pattern -> pattern to it } ?: emptyList()
            }


        /**
         * Produces a map from the leftover directory pattern to the tool with the shortest name
         */
        val directoryPatternsWithTool = toolDirectories.groupBy { (pattern, _) -> pattern }
            .mapValues { (_, tools) -> tools.minBy { (_, tool) -> tool.name.length }.second }


        directoryPatternsWithTool.entries
            // Group by tool and get a set of patterns
            .groupBy({ it.value }, { it.key })
            .mapValues { it.value.toSet() }
            .forEach { (tool, patterns) ->

                // Android Studio is excluded
                if (tool.applicationType == WellKnownApplications.androidStudio) {
                    return@forEach
                }

                val leftoverDirs = patterns.getLeftoverDirs(installedToolDirectories, gracePeriodStart)

                // Remap the keys to be LeftoverTools
                putAll(leftoverDirs.mapKeys { (version, _) ->
                    LeftoverTool(
                        toolId = tool.applicationType,
                        displayName = tool.name,
                        version = version,
                    )
                })
            }
    }

    private fun Set<String>.getLeftoverDirs(
        installedToolDirectories: Set<okio.Path>,
        gracePeriodStart: Instant,
    ): Map<String, Set<okio.Path>> = buildMap {

        this@getLeftoverDirs.forEach { pattern ->

            val (parent, regex) = pattern.processPattern() ?: return@forEach

            // A failure on one pattern is logged and the remaining patterns still run.
            try {
                // A missing or non-directory parent leaves this pattern with no results.
                if (fileSystem.metadataOrNull(parent)?.isDirectory == true) {
                    val listResult = fileSystem.listOrNull(parent) ?: emptyList()
                    for (path in listResult) {
                        // Directories in use by installed IDEs are never reported as leftovers.
                        if (installedToolDirectories.contains(path)) continue

                        // Get the version
                        val version = regex.matchEntire(path.name)?.groups?.get(1)?.value ?: continue
                        val metadata = fileSystem.metadataOrNull(path) ?: continue

                        if (!metadata.isDirectory) continue
                        val lastModified = metadata.lastModifiedAtMillis?.let { Instant.fromEpochMilliseconds(it) }
                        // Directories changed inside the grace period are kept out; a missing
                        // timestamp counts as old.
                        if (lastModified != null && (lastModified > gracePeriodStart)) {
                            Logger.debug("Skipping fresh leftover directory $path")
                            continue
                        }


                        // Several patterns of one tool can yield the same version, so their paths
                        // are merged into one set.
                        compute(version) { _, v ->
                            return@compute v?.plus(path) ?: return@compute setOf(path)
                        }
                    }
                }
            } catch (e: IOException) {
                Logger.info("Couldn't process leftover directory pattern $pattern at directory $parent: ${e.message}")
            } catch (e: Exception) {
                Logger.warn(e, "Couldn't process leftover directory pattern $pattern at directory $parent")
            }

        }
    }

    /**
     * Accepts only patterns whose last '*' is the final character; a pattern with no '*' is
     * rejected too. Example: "dir/Foo*" gives parent "dir" and a regex that takes "1.2" from
     * "Foo1.2" but matches neither "Foo" nor "Foo-x".
     */
    private fun String.processPattern(): Pair<okio.Path, Regex>? {
        if (lastIndexOf('*') != lastIndex) {
            Logger.debug("Malformed directory pattern, expected the only * as the last character, but was $this")
            return null
        }

        val len = length
        val pattern = substring(0, len - 1)
        val patternAsPath = pattern.toPath()
        val filename = patternAsPath.name
        if (filename.isBlank()) {
            Logger.debug("Malformed directory pattern $this, no filename")
            return null
        }

        val parent = patternAsPath.parent?.toString()
        if (parent == null) {
            Logger.debug("Malformed directory pattern $this, no parent")
            return null
        }

        return try {
            val parentDirectory = PathWithVariables(parent).expanded
            // The filename is quoted so characters like '.' match literally; group 1 is the
            // version.
            val versionRegex = Regex(Pattern.quote(filename) + "([0-9.]+)")
            parentDirectory to versionRegex
        } catch (e: Exception) {
            Logger.debug(e, "Malformed directory pattern $this")
            null
        }
    }
}
