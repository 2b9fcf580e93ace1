/*
 * Builds the launch methods that open a project in an installed tool, each with a priority. The
 * external state pairs the non-hidden tools, in the order getOrderedTools gives, with the
 * available tool catalogue, and getLaunchMethods receives a snapshot of it as externalState. A
 * file system project with managed tool sources gets methods for tools that opened it, share its
 * tool id or supersede that tool. A VCS repository gets a method for each qualifying installed
 * tool, and any other project gets none.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.util.getOrderedTools

import kotlinx.coroutines.flow.StateFlow

internal class InstalledToolLaunchMethodUpdater(
    toolManagerProvider: ToolManagerProvider,
    availableToolFlow: StateFlow<AvailableTools>,
    settingsManager: SettingsManager,
) : LaunchMethodUpdater<InstalledToolLaunchMethodUpdater.ExternalState>() {

    data class ExternalState(
        val orderedTools: List<Pair<ChannelId, ChannelState>>,
        val availableTools: AvailableTools
    )

    /**
     * Hidden tools are filtered out before the two flows are combined, so they never produce
     * launch methods.
     */
    override val externalStateFlow: StateFlow<ExternalState> by lazy {
        getOrderedTools(toolManagerProvider.toolManager, settingsManager)
            .mapState { tools -> tools.filter { !it.second.tool.hidden } }
            .combineStates(availableToolFlow) { orderedToolList, tools -> ExternalState(orderedToolList, tools) }
    }

    override val order = 2


    override fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: ExternalState,
    ): List<LaunchMethodWithPriority> {
        val installedTools = externalState.orderedTools
        val availableTools = externalState.availableTools
        // A file system project returns early only when it has at least one managed tool source.
        // Otherwise control falls through, so a project that is also a VcsRepository still gets
        // the hosted methods.
        if (project is FileSystemProject) {
            val managedToolSources = sources.filterIsInstance<ManagedToolProjectSource>().toSet()
            if (managedToolSources.isNotEmpty()) {
                return managedToolSourcesToLaunchMethods(managedToolSources, installedTools, availableTools)
            }
        }
        if (project is VcsRepository) {
            return hostedProjectLaunchMethods(installedTools)
        }
        return emptyList()
    }

    private fun managedToolSourcesToLaunchMethods(
        toolSources: Collection<ManagedToolProjectSource>,
        installedTools: List<Pair<ChannelId, ChannelState>>,
        availableTools: AvailableTools
    ): List<LaunchMethodWithPriority> {
        val priorities = mutableListOf<Pair<ChannelId, LaunchMethodPriority>>()
        // Sources are checked against this set so that a source whose channel is no longer
        // installed adds no USED entry.
        val installedToolIds = installedTools.map { it.first }.toSet()

        // Only InstalledToolProjectSource entries count as USED, each ranked by its own last
        // interaction time in epoch seconds.
        val toolsUsedToOpenProject = toolSources.filterIsInstance<InstalledToolProjectSource>()
            .filter { installedToolIds.contains(it.channelId) }
            .map {
                it.channelId to LaunchMethodPriority(
                    LaunchMethodPriority.Type.USED,
                    it.lastInteraction.epochSeconds
                )
            }

        priorities += toolsUsedToOpenProject
        // Every managed source adds SIMILAR_METHOD_USED entries, including sources already counted
        // as USED. A channel can therefore appear several times: once as USED, and once for each
        // source whose tool it matches or supersedes.
        toolSources.forEach { toolSource ->
            val toolId = toolSource.toolId
            val toolsMatchingSource = installedTools.filter { pair -> pair.second.tool.toolId == toolId }.map { it.first }
            // Installed tools whose available version declares that it supersedes the source's tool
            val toolsSupersedingSource = installedTools.filter { pair ->
                availableTools.tools[pair.second.tool.toolId]?.tool?.supersedes?.any { tool -> tool.id == toolId } == true
            }.map { it.first }


            (toolsMatchingSource + toolsSupersedingSource).forEach { channelId ->
                priorities += channelId to LaunchMethodPriority(
                    LaunchMethodPriority.Type.SIMILAR_METHOD_USED,
                    toolSource.lastInteraction.epochSeconds
                )
            }
        }

        // Duplicate channel entries are not merged here, and each pair becomes its own method with
        // the id "open-<channelId>".
        return priorities.map { (channelId, priority) ->
            LaunchMethodWithPriority(
                launchMethod = InstalledToolOpenProject(
                    id = LaunchMethodId("open-$channelId"),
                    channelId = channelId
                ),
                priority = priority
            )
        }
    }

    private fun hostedProjectLaunchMethods(installedTools: List<Pair<ChannelId, ChannelState>>): List<LaunchMethodWithPriority> {
        val priorities = mutableListOf<Pair<ChannelId, LaunchMethodPriority>>()
        // The OTHER priority value is the tool's position after filtering, so the third qualifying
        // tool gets 2. That position keeps the tool order from the external state.
        priorities += installedTools
            .filter {
                // A tool qualifies only if it is an InstalledTool and has an IntelliJ extension.
                it.second.tool is InstalledTool && it.second.tool.intellijExtension != null
            }
            .mapIndexed { index, pair -> pair.first to LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, index.toLong()) }

        return priorities.map { (channelId, priority) ->
            LaunchMethodWithPriority(
                launchMethod = InstalledToolOpenProject(
                    id = LaunchMethodId("open-$channelId"),
                    channelId = channelId
                ),
                priority = priority
            )

        }
    }
}
