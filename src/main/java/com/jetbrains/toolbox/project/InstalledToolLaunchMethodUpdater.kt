/*
 * Builds launch methods that open a project in installed tools. A lazily created state flow
 * combines the ordered, visible installed tools with each available tool's supersedes list. It is
 * shared eagerly in the given scope and starts from an empty state. getLaunchMethods works from a
 * snapshot of that state: file system projects with managed tool sources get entries timed by
 * their last interaction, and VCS repositories get each installed tool with an IntelliJ extension,
 * ranked by list position. Every result is an InstalledToolOpenProject whose id is "open-" plus
 * the channel id.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.SupersededApplication
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.util.getOrderedTools

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class InstalledToolLaunchMethodUpdater(
    toolManager: ToolManager,
    availableToolFlow: StateFlow<AvailableTools>,
    settingsManager: SettingsManager,
    coroutineScope: CoroutineScope,
) : LaunchMethodUpdater<InstalledToolLaunchMethodUpdater.ExternalState>() {
    data class ExternalState(
        val orderedTools: List<Pair<ChannelId, ChannelState>>,
        val supersedes: Map<ApplicationType, List<SupersededApplication>>,
    )

    /**
     * Being lazy, the combine and stateIn only start on first access; until both upstream flows
     * have emitted, readers see the empty initial state.
     */
    override val externalStateFlow: StateFlow<ExternalState> by lazy {
        val installedTools = toolManager.getOrderedTools(settingsManager).map {
            // Keeps only channels whose tool is an InstalledTool and is not hidden.
            it.filter { !it.second.tool.hidden && (it.second.tool is InstalledTool) }
        }
        /**
         * Keyed like AvailableTools.tools; it is looked up later by each installed tool's toolId.
         */
        val supersedes = availableToolFlow.map { it.tools.mapValues { it.value.tool.supersedes } }
        combine(installedTools, supersedes, ::ExternalState).stateIn(
            scope = coroutineScope,
            started = SharingStarted.Eagerly,
            initialValue = ExternalState(emptyList(), emptyMap())
        )
    }

    override val order = 2

    override suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: ExternalState,
    ): List<LaunchMethodWithPriority> {
        val installedTools = externalState.orderedTools
        val supersedes = externalState.supersedes
        // A file system project without managed sources falls through to the VCS check, so a
        // project that is both can still get hosted methods.
        if (project is FileSystemProject) {
            val toolSources = sources.filterIsInstance<ManagedToolProjectSource>().toSet()
            if (toolSources.isNotEmpty()) {
                return managedToolSourcesToLaunchMethods(toolSources, installedTools, supersedes)
            }
        }
        if (project is VcsRepository) {
            return hostedProjectLaunchMethods(installedTools)
        }
        return emptyList()
    }

    /**
     * Creates launch methods from the managed tool sources of a project.
     */
    private fun managedToolSourcesToLaunchMethods(
        toolSources: Collection<ManagedToolProjectSource>,
        installedTools: List<Pair<ChannelId, ChannelState>>,
        supersedes: Map<ApplicationType, List<SupersededApplication>>,
    ): List<LaunchMethodWithPriority> {

        val launchMethods = mutableListOf<Pair<ChannelId, LaunchMethodPriority>>()

        val installedToolIds = installedTools.map { it.first }.toSet()

        // Only InstalledToolProjectSource entries whose channel is still among the visible
        // installed tools get USED, carrying that source's last interaction time.
        val toolEntries = toolSources.filterIsInstance<InstalledToolProjectSource>()
            .filter { it.channelId in installedToolIds }
            .map {
                it.channelId to LaunchMethodPriority(
                    LaunchMethodPriority.Type.USED,
                    it.lastInteraction.epochSeconds,
                )
            }

        launchMethods += toolEntries

        // Each managed source, including those above, also yields SIMILAR_METHOD_USED for
        // installed channels of the same tool and for channels whose tool supersedes it. For
        // example, a source for tool A used at time t gives (SIMILAR_METHOD_USED, t) to an
        // installed A channel and to a B channel whose tool supersedes A.
        for (toolSource in toolSources) {
            val installed: List<ChannelId> =
                installedTools.filter { it.second.tool.toolId == toolSource.toolId }.map { it.first }
            val superseded =
                installedTools.filter { it ->
                    supersedes[it.second.tool.toolId]?.any { it.id == toolSource.toolId } == true
                }.map { it.first }
            val resultLaunchMethods =
                (installed + superseded)
                    .map { it to LaunchMethodPriority(LaunchMethodPriority.Type.SIMILAR_METHOD_USED, toolSource.lastInteraction.epochSeconds) }
            launchMethods += resultLaunchMethods
        }
        // Duplicate channel ids are kept, each with its own priority.
        return launchMethods.map { (channelId, priority) -> LaunchMethodWithPriority(
            method = InstalledToolOpenProject(
                id = LaunchMethodId("open-$channelId"),
                channelId = channelId,
            ),
            priority = priority,
        ) }
    }

    /**
     * The list position becomes a negated value: index 0 gets 0 and index 2 gets -2, so earlier
     * tools get larger values.
     */
    private fun hostedProjectLaunchMethods(installedTools: List<Pair<ChannelId, ChannelState>>): List<LaunchMethodWithPriority> {
        return installedTools
            .filter { it.second.tool.intellijExtension != null }
            .mapIndexed { index, it -> it.first to LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, -index.toLong())
            }.map { (channelId, priority) -> LaunchMethodWithPriority(
                method = InstalledToolOpenProject(
                    id = LaunchMethodId("open-$channelId"),
                    channelId = channelId,
                ),
                priority = priority,
            ) }
    }
}
