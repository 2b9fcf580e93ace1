/*
 * Builds "open in an installed tool" launch methods for a project and ranks each candidate tool by
 * how it relates to the project. A lazily created, eagerly shared state flow joins the visible
 * installed tools, in their configured order, with the supersedence map of available tools.
 * getLaunchMethods receives that snapshot as externalState. File-system projects with managed tool
 * sources get methods for tools that opened them or that match or supersede those tools. VCS
 * repositories get every tool with an IntelliJ extension, ranked by position, and other projects
 * get nothing.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.SupersededApplication
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.util.getOrderedTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class InstalledToolLaunchMethodUpdater(
    toolManager: ToolManager,
    toolsFacade: AvailableToolsFacade,
    settingsManager: SettingsManager,
    coroutineScope: CoroutineScope,
) : LaunchMethodUpdater<InstalledToolLaunchMethodUpdater.ExternalState>(coroutineScope) {

    /**
     * Snapshot of the inputs: channel pairs in display order, plus a map from an application type
     * to the applications it supersedes.
     */
    data class ExternalState(
        val orderedTools: List<Pair<ChannelId, ChannelState>>,
        val supersedes: Map<ApplicationType, List<SupersededApplication>>,
    )

    /**
     * stateIn runs on first access to this property and then collects at once. Until the first
     * emission the empty initial state yields no launch methods.
     */
    override val externalStateFlow: StateFlow<ExternalState> by lazy {
        // Only visible, installed tools are kept, in their configured order.
        getOrderedTools(toolManager, settingsManager)
            .map { tools -> tools.filterNot { it.second.tool.hidden || it.second.tool !is InstalledTool } }
            .combine(toolsFacade.tools.observeSupersedence()) { orderedTools, supersedes ->
                ExternalState(orderedTools, supersedes)
            }.stateIn(coroutineScope, SharingStarted.Eagerly, ExternalState(emptyList(), emptyMap()))
    }

    override val order: Int = 2

    override suspend fun getLaunchMethods(
        project: Project<EntryDescriptor>,
        sources: Collection<ProjectSource<EntryDescriptor>>,
        externalState: ExternalState
    ): List<LaunchMethodWithPriority> {
        val (orderedTools, supersedes) = externalState
        // A file-system project without managed tool sources falls through to the VCS check below.
        if (project is FileSystemProject) {
            val toolSources = sources.filterIsInstance<ManagedToolProjectSource>().toSet()
            if (toolSources.isNotEmpty()) {
                return managedToolSourcesToLaunchMethods(toolSources, orderedTools, supersedes)
            }
        }

        if (project is VcsRepository) {
            return hostedProjectLaunchMethods(orderedTools)
        }

        return emptyList()
    }

    private fun managedToolSourcesToLaunchMethods(
        toolSources: Collection<ManagedToolProjectSource>,
        installedTools: List<Pair<ChannelId, ChannelState>>,
        supersedes: Map<ApplicationType, List<SupersededApplication>>
    ): List<LaunchMethodWithPriority> {
        val channelIdToPriority = mutableListOf<Pair<ChannelId, LaunchMethodPriority>>()

        // Sources whose channel is no longer among the visible installed tools are dropped.
        val installedToolIds = installedTools.map { it.first }.toSet()
        val installedToolSources = toolSources
            .filterIsInstance<InstalledToolProjectSource>()
            .filter { it.channelId in installedToolIds }

        // A tool that opened the project is ranked USED by its last interaction, so a source
        // touched at 100 s outranks or sorts against one at 50 s by that value.
        val toolsUsedToOpenProject = installedToolSources.map {
            it.channelId to LaunchMethodPriority(
                LaunchMethodPriority.Type.USED,
                it.lastInteraction.epochSeconds
            )
        }
        channelIdToPriority.addAll(toolsUsedToOpenProject)

        // Every managed source, installed ones included, also adds SIMILAR_METHOD_USED entries.
        // One channel can therefore appear more than once with different priorities, and no
        // duplicates are removed here.
        toolSources.forEach { toolSource: ManagedToolProjectSource ->
            val toolId: ApplicationType = toolSource.toolId
            val tools = installedTools.filter { it.second.tool.toolId == toolId }.map { it.first }
            // An installed tool counts as similar when its own supersedes list names the source's
            // tool. For example, a source for X adds Y if supersedes[Y's type] contains X.
            val similarTools = installedTools
                .filter { supersedes[it.second.tool.toolId]?.any { it.id == toolId } == true }
                .map { it.first }

            (tools + similarTools).forEach { channelId ->
                channelIdToPriority.add(
                    channelId to LaunchMethodPriority(
                        LaunchMethodPriority.Type.SIMILAR_METHOD_USED,
                        toolSource.lastInteraction.epochSeconds
                    )
                )
            }
        }

        // Duplicate channel entries produce launch methods with the same "open-" id.
        return channelIdToPriority.map { (channelId, priority) ->
            LaunchMethodWithPriority(
                InstalledToolOpenProject(
                    LaunchMethodId("open-${channelId}"),
                    channelId,
                    null
                ),
                priority
            )
        }
    }

    private fun hostedProjectLaunchMethods(installedTools: List<Pair<ChannelId, ChannelState>>): List<LaunchMethodWithPriority> {
        val priority = mutableListOf<Pair<ChannelId, LaunchMethodPriority>>()

        // The index is taken after filtering, so for A (no extension), B and C, B gets 0 and C
        // gets 1.
        priority.addAll(
            installedTools
                .filter { it.second.tool.intellijExtension != null }
                .mapIndexed { idx, it ->
                    it.first to LaunchMethodPriority(
                        LaunchMethodPriority.Type.OTHER,
                        idx.toLong()
                    )
                }
        )

        return priority.map { (channelId, priority) ->
            LaunchMethodWithPriority(
                InstalledToolOpenProject(
                    LaunchMethodId("open-${channelId}"),
                    channelId,
                    null
                ),
                priority
            )
        }
    }
}
