package com.jetbrains.toolbox.clitools

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.LaunchMethodPriority
import com.jetbrains.toolbox.project.LaunchMethodUpdater
import com.jetbrains.toolbox.project.LaunchMethodWithPriority
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.tools.cli.CommandLineToolDescriptor
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Updater which adds methods to open projects using CLI tools when CLI tools are available.
 *
 * The tool identifiers from the [descriptors] will be used to check if a tool is available.
 *
 * Only if the tool is available, will the local filesystem project be given a launch method to open it,
 * which is semantically the tool "channel"/identifier we use to invoke the tool executable.
 */
class CommandLineToolLaunchMethodUpdater(
    toolManager: ToolManager,
    descriptors: List<CommandLineToolDescriptor>,
    coroutineScope: CoroutineScope,
) : LaunchMethodUpdater<List<ChannelId>>() {

    // container for the identifiers of the "tools" contributed by this plugin
    internal val toolIds = descriptors.map { it.toolId }.toSet()
    override val order: Int = 6

    /**
     * There may be a chance that there are already multiple installed tools with the identifiers
     * in [toolIds], so we create a "flow" (read: a frequently updated container) of the channel
     * identifiers of all these installed tools.
     *
     * This flow can contain several channels of the same tool (e.g. if both a release
     * and an EAP version of the tool are installed), which leads to a project having multiple
     * launch methods, one for each of these channels.
     *
     * Since we have a flow, if tools are installed in the background later on,
     * then their identifiers will be present in this flow.
     *
     * @see LaunchMethodUpdater.externalStateFlow
     */
    override val externalStateFlow: Flow<List<ChannelId>> = toolManager
        .model
        .map { channelUiModels ->

            channelUiModels
                .filter { channelUiModel ->
                    val state = channelUiModel.value
                    // The is-check drops channels that hold no installed tool and smart-casts
                    // state so state.tool can be read. The map reruns on each model emission, so
                    // the list follows installs and removals.
                    state is ChannelState.HoldsInstalledTool
                            && state.tool.toolId in toolIds
                }.keys
                .toList()
        }

    /**
     * Function that gives "launch methods" for a given [project].
     *
     * Each launch method opens the [project] in one of the installed tool channels from [externalState],
     * paired with its priority. Only filesystem projects get launch methods.
     */
    override suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: List<ChannelId>
    ): List<LaunchMethodWithPriority> {
        // Checked first, so other project kinds get nothing even when matching tools are
        // installed.
        if (project !is FileSystemProject)
            return emptyList()

        // The ids are map keys, so each appears once, in the map's iteration order. Example: [a,
        // b, c] gives priorities -1, -2, -3, and an empty list gives no launch methods.
        return externalState.mapIndexed { index, channelId ->
            // -1 - index gives each channel a distinct priority that follows the order of externalState
            val priority = LaunchMethodPriority(LaunchMethodPriority.Type.PROMOTED, -1L - index)

            // Because channel ids are distinct, each "open-" id is unique within one project's
            // list.
            LaunchMethodWithPriority(
                method = InstalledToolOpenProject(
                    // a unique identifier is created based on the tool's channel identifier
                    id = LaunchMethodId("open-$channelId"),
                    channelId = channelId,
                ),
                priority,
            )
        }

    }

}
