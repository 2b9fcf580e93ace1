/*
 * Works out what can change for one installed tool instance: the newest allowed update, the newest
 * update of any build, a rollback target and whether the directory can be written. Each call reads
 * the current values of the available-tools and patch-permission flows. getUpdate chooses the
 * highest newer build that passes the channel's filters. It offers a patch chain in place of a
 * full download when the chain is small enough. When the environment forbids tool updates, or the
 * tool is the JetBrains client, the result is always noChanges.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.environment.isToolUpdateAllowed
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.PatchSequence
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.canOverwriteInstallationDirectory
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import okio.FileSystem
import org.tinylog.kotlin.Logger

class ChangeOptionsCalculator(
    private val available: StateFlow<AvailableTools>,
    private val environmentDescriptorProvider: EnvironmentDescriptorProvider,
    private val allowPatches: StateFlow<Boolean>,
    private val clock: Clock,
    private val fileSystem: FileSystem
) {

    fun calculateOptions(toolInstance: ToolInstance): ChangeOptions {
        if (environmentDescriptorProvider.isToolUpdateAllowed() && toolInstance.tool.toolId != WellKnownApplications.jetBrainsClient) {
            // Both flow values are read once, so both getUpdate calls see the same snapshot.
            val available = available.value
            val allowPatches = allowPatches.value
            val channel = toolInstance.channel
            val status = getStatus(channel, toolInstance.tool)
            val stable =
                getUpdate(
                    available,
                    allowPatches,
                    toolInstance,
                    channel.updateFilter::defaultBuildFilter
                )
            val any =
                getUpdate(
                    available,
                    allowPatches,
                    toolInstance,
                    channel.updateFilter::fullBuildFilter
                )
            // The first history entry is skipped. The rollback target is the next entry that has
            // not expired, and an entry with no expiry date always counts.
            val rollbackBuild = channel.history.toolBuilds.drop(1).firstOrNull { b ->
                val dateTime = b.build.expires
                if (dateTime != null) {
                    // The expiry is a local date-time. It is read in the system's default time
                    // zone and then compared with the injected clock.
                    val exp = dateTime.toInstant(TimeZone.currentSystemDefault())
                    exp > clock.now()
                } else
                    true
            }
            val rollback = rollbackBuild?.let {
                ToolUpdate.Full(it)
            }

            return ChangeOptions(stable, any, rollback, status)
        } else {
            return ChangeOptions.noChanges;
        }
    }

    private fun getStatus(channel: Channel, tool: InstalledTool): ChangeOptions.Status {
        // An unwritable channel gives DirectoryIsNotWritable. The update and rollback options are
        // still computed.
        if (!channel.canOverwriteInstallationDirectory(fileSystem)) {
            val dir = channel.installationDirectory
            // The toolbox tool is left out of this log line but still gets the same status.
            if (tool.toolId != WellKnownApplications.toolbox){
                Logger.info(
                    "Updates for tool ${tool.toolId}(\'$dir') will not be available because the parent directory '${dir.parent}' is not writable."
                )
            }
            return ChangeOptions.Status.DirectoryIsNotWritable
        }

        return ChangeOptions.Status.Ok
    }


    private fun getUpdate(
        availableTools: AvailableTools,
        allowPatches: Boolean,
        toolInstance: ToolInstance,
        buildFilter: (AvailableBuild) -> Boolean
    ): ToolUpdate? {
        val tool = toolInstance.tool
        val channel = toolInstance.channel

        // A build must pass both the channel's own buildFilter and the filter passed in.
        val availableBuilds = availableTools
            .filter(tool.toolId, channel.updateFilter::buildFilter, buildFilter)

        val update = availableBuilds
            .filter {
                // The comparison is strict, so a build equal to the installed one is never
                // offered.
                it.build.id > tool.buildNumber
            }
            .maxOrNull()
            ?: return null
        // Any null along this chain means no patch path exists, and the result falls back to a
        // full update.
        val patches = if (allowPatches) {
            availableTools.tools[update.tool.applicationType]?.patchesGroupedByFrom
                ?.let { patches ->
                    // find patches one by one, if it was not possible to find patch sequence, fallback to full update
                    findPatchSequence(tool.buildNumber, update.build.id, patches)
                }?.takeIf { pp ->
                    // if patches exceed certain size fallback to full update.
                    // size is accumulated from download size values.
                    pp.any() && pp.sumOf { it.downloadSize } < update.build.downloadSize * (1 - 0.25 * pp.size)
                }
        } else null
        return if (patches != null)
            ToolUpdate.Patches(update, PatchSequence(toolInstance, patches))
        else
            ToolUpdate.Full(update)
    }
}
