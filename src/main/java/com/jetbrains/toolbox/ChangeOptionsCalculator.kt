/*
 * Works out, for one installed tool instance, which update, skipped-build update, downgrade and
 * status to offer. calculateOptions reads the patch setting once and calls getUpdate twice with
 * different build filters from the channel's update filter. It then derives the status from the
 * channel and the default update, and picks the downgrade from the channel history. getUpdate
 * collects candidate builds for the tool and any tools superseding it, keeps those newer than the
 * installed build, takes the greatest, and wraps it as a patch or full update.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.coroutines.flow.lastOrAwait
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.environment.isToolUpdateAllowed
import com.jetbrains.toolbox.feed.BuildMapper
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.PatchSequence
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.canOverwriteInstallationDirectory
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolOrNull
import com.jetbrains.toolbox.tools.provider.queryToolsOrNull

import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toDeprecatedInstant
import kotlinx.datetime.toInstant

import okio.FileSystem

import org.tinylog.kotlin.Logger

/**
 * Calculates the possible new builds/versions and its type for a specific @see [ToolInstance]
 * @see [ChangeOptions]
 */
class ChangeOptionsCalculator(
    private val availableToolsFacade: AvailableToolsFacade,
    private val environmentDescriptorProvider: EnvironmentDescriptorProvider,
    private val allowPatches: StateFlow<Boolean>,
    private val clock: Clock,
    private val fileSystem: FileSystem,
    private val buildMapper: BuildMapper,
) {

    suspend fun calculateOptions(toolInstance: ToolInstance): ChangeOptions {
        // Returns noChanges when the environment forbids tool updates or the tool is
        // jetBrainsClient, so no update, skipped update, downgrade or status is computed.
        if (!environmentDescriptorProvider.isToolUpdateAllowed() || toolInstance.tool.toolId == WellKnownApplications.jetBrainsClient) {
            return ChangeOptions.noChanges
        }

        // Reads the flow's value once so both getUpdate calls below see the same patch setting,
        // even if it changes in between.
        val allowPatches = allowPatches.value

        val channel = toolInstance.channel

        val buildFilter = channel.updateFilter
        val defaultUpdateBuildFilter = buildFilter::defaultUpdateFilter
        val defaultUpdate = getUpdate(allowPatches, toolInstance, defaultUpdateBuildFilter, channel.updateFilter.failedUpdate)
        // Status is derived from the default update only, never from the skipped one.
        val status = getStatus(channel, toolInstance.tool, defaultUpdate)
        // Uses the skipped-build filter and passes no failed update, so this can differ from
        // defaultUpdate when the channel has skipped builds.
        val skipped = getUpdate(allowPatches, toolInstance, buildFilter::skippedBuildFilter)

        // builds without an expiry date never expire
        val history = channel.history.toolBuilds.drop(1)
            .firstOrNull { it.build.expires?.let { expires -> expires.toInstant(TimeZone.currentSystemDefault()).toDeprecatedInstant() > clock.now() } ?: true }

        // The history's first entry is dropped and the downgrade is the next build that has not
        // expired; with no such build there is no downgrade.
        val previous = history?.let {
            ToolUpdate.Full(
                build = it,
            )
        }

        return ChangeOptions(
            update = defaultUpdate,
            skippedUpdate = skipped,
            downgrade = previous,
            status = status,
        )
    }

    private fun getStatus(channel: Channel, tool: InstalledTool, defaultUpdate: ToolUpdate?): ChangeOptions.Status {
        // Branch order matters: an unwritable directory wins even when auto-update is off.
        when {
            !channel.canOverwriteInstallationDirectory(fileSystem) -> {
                val installationDirectory = channel.installationDirectory
                if (tool.toolId != WellKnownApplications.toolbox) {
                    Logger.info("Updates for tool ${tool.toolId}('$installationDirectory') will not be available because the parent directory '${installationDirectory.parent}' is not writable.")
                }
                return ChangeOptions.Status.DirectoryIsNotWritable
            }

            // With auto-update off, a previously failed build never postpones anything.
            !channel.autoUpdate -> return ChangeOptions.Status.Ok
            else -> {
                // The failed update only counts when its build number equals the build the default
                // update offers; a failure for another build, or no default update, yields Ok.
                val previousFailedUpdate = channel.updateFilter.failedUpdate
                    ?.takeIf { it.buildNumber == defaultUpdate?.build?.build?.id }
                    ?: return ChangeOptions.Status.Ok
                // A null postpone date never passes, so it keeps the update Postponed
                // indefinitely.
                val postponeUntil = previousFailedUpdate.shouldPostponeUntil
                // the failed update is valid again once the postpone date has passed
                return if (postponeUntil != null && postponeUntil <= clock.now()) {
                    ChangeOptions.Status.Ok
                } else {
                    ChangeOptions.Status.Postponed
                }
            }
        }
    }

    /**
     * Gathers builds from the entry for toolId and from every entry whose supersedes list names
     * toolId, keeping only versions and builds that pass both filters. buildSet drops duplicate
     * ToolBuild values.
     */
    fun Map<ToolId, ToolWithVersions>.filter(
        toolId: ToolId,
        versionFilter: (AvailableVersion) -> Boolean,
        buildFilter: (AvailableBuild) -> Boolean,
    ): Set<ToolBuild> {
        return buildSet {
            values.filter {
                it.tool.toolId == toolId || it.tool.supersedes.any { superseded -> superseded.toolId == toolId }
            }.forEach { toolWithVersions ->
                toolWithVersions.versions.filter { versionWithBuilds ->
                    versionFilter(versionWithBuilds.version)
                }.forEach { versionWithBuilds ->
                    versionWithBuilds.builds.filter(buildFilter)
                        .forEach { build -> add(ToolBuild(toolWithVersions.tool, versionWithBuilds.version, build)) }
                }
            }
        }
    }

    private suspend fun getUpdate(
        allowPatches: Boolean,
        installed: ToolInstance,
        buildFilter: (AvailableBuild) -> Boolean,
        previousFailedUpdate: FailedUpdate? = null,
    ): ToolUpdate? {
        val tool = installed.tool
        val channel = installed.channel

        // Without a catalog entry for the installed tool's own id there is no update, even if
        // superseding tools exist.
        val mainTool = availableToolsFacade.tools.queryToolOrNull(ToolPredicate.ByToolId(tool.toolId)) ?: return null
        val supersedingTools = availableToolsFacade.tools.queryToolsOrNull(ToolPredicate.BySupersedingToolId(tool.toolId))?.first

        // The installed tool is put first, so a superseding tool with the same id would overwrite
        // it in the map.
        val tools = buildMap {
            put(tool.toolId, mainTool)
            supersedingTools?.forEach { put(it.tool.toolId, it) }
        }

        // Candidates must pass the channel's version filter, the given build filter and
        // succeedsTheBuildOf; maxOrNull picks the greatest remaining build, or returns null when
        // none is newer.
        val newBuild =
            tools.filter(tool.toolId, channel.updateFilter::versionFilter, buildFilter).filter {
                succeedsTheBuildOf(it, tool)
            }.maxOrNull() ?: return null

        val patches = if (allowPatches) {
            val patchSequence = mainTool.patchesGroupedByFrom
            // Looks for a patch chain from the installed build number to the chosen build id; an
            // empty or missing chain falls back to a full update.
            findPatchSequence(tool.buildNumber, newBuild.build.id, patchSequence)
                .takeIf {
                    it?.any() ?: false
                }
                ?.takeIf {
                    // Patches are used only if their total size beats the full download by a
                    // margin growing 25% per patch. Example: full build 1000, two patches must
                    // total under 500; with four or more patches the bound is zero or less.
                    it.sumOf { it.downloadSize } < newBuild.build.downloadSize * (1.0 - 0.25 * it.size)
                }
                ?.let { PatchSequence(installed, it) }
        } else {
            null
        }

        val update = previousFailedUpdate.takeIf { it?.buildNumber == newBuild.build.id }

        return if (patches != null) {
            ToolUpdate.Patches(
                build = newBuild,
                patches = patches,
            )
        } else {
            ToolUpdate.Full(
                build = newBuild,
            )
        }
    }

    /**
     * Compares ordinal build numbers when both the mapper and the installed tool supply one;
     * otherwise falls back to comparing the raw build ids with the id type's own ordering.
     */
    private fun succeedsTheBuildOf(buildToCheck: ToolBuild, tool: InstalledTool): Boolean {
        val buildToCheckToolId = buildToCheck.tool.toolId
        val buildToCheckBuildId = buildToCheck.build.id
        val buildToCheckOrdinal = buildMapper.getOrdinalBuildNumber(buildToCheckToolId, buildToCheckBuildId)
        val currentBuildOrdinal = tool.ordinalBuildNumber

        return if (buildToCheckOrdinal != null && currentBuildOrdinal != null) {
            Logger.debug { "Calculating update for ${tool.toolId} comparing ordinal builds: $buildToCheckOrdinal and $currentBuildOrdinal" }
            buildToCheckOrdinal > currentBuildOrdinal
        } else {
            Logger.debug { "Calculating update for ${tool.toolId} comparing builds: $buildToCheckBuildId and ${tool.buildNumber}" }
            buildToCheckBuildId > tool.buildNumber
        }
    }

    /**
     * Suspends on the available-tools version flow via lastOrAwait.
     */
    suspend fun waitForAvailableToolsUpdate() {
        availableToolsFacade.observeAvailableToolsVersion().lastOrAwait()
    }
}
