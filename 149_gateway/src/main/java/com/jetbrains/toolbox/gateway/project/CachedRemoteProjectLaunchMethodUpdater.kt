/*
 * Builds launch methods for cached stub remote projects from the tools installed in the
 * environments that the cached source knows about. externalStateFlow turns the source's stub
 * environment ids into a live map from each project environment id to that environment's ordered
 * tools. getLaunchMethods reads that map for one project, finds the matching connected environment
 * and asks its raw interfaces to build the methods.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.environmentState
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findEnvironment
import com.jetbrains.toolbox.project.LaunchMethodUpdater
import com.jetbrains.toolbox.project.LaunchMethodWithPriority
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import org.tinylog.kotlin.Logger

/**
 * A [LaunchMethodUpdater] that processes [RemoteProject]s
 */
class CachedRemoteProjectLaunchMethodUpdater(
    private val devEnvironmentManager: DevEnvironmentManager,
    private val source: CachedRemoteProjectSource,
    private val hintParser: ToolHintParser,
    coroutineScope: CoroutineScope
) : LaunchMethodUpdater<Map<RemoteProject.EnvironmentId, List<Pair<ChannelId, ToolDescription>>>>(coroutineScope) {
    override val order: Int = 6

    /**
     * Two transformLatest stages: the first maps each stub id to its tool manager, and the second
     * maps each manager to its ordered tools. A new key set cancels the previous combine. Example:
     * stubs A and B yield {A: toolsA, B: toolsB}, and an environment without a manager gets an
     * empty list. The flow starts lazily from an empty map.
     */
    override val externalStateFlow: Flow<Map<RemoteProject.EnvironmentId, List<Pair<ChannelId, ToolDescription>>>> =
        source.stubState.map { envs -> envs.keys }
            .transformLatest { ids ->
                val states = ids.map {
                    // Keys become project environment ids here, so getLaunchMethods can look up by
                    // the project's own id.
                    getToolStateManagerFlow(coroutineScope, it).map { toolManager ->
                        it.toProjectEnvironmentId() to toolManager
                    }
                }
                // combine() of no flows never emits, so an empty map is emitted explicitly
                emitAll(
                    if (states.isEmpty()) flowOf(mapOf<RemoteProject.EnvironmentId, ToolStateManager?>())
                    else combine(states) { it.toMap() }
                )
            }.transformLatest { envToToolManagers ->
                val states = envToToolManagers.map { (environmentId, toolManager) ->
                    (toolManager?.getOrderedTools() ?: flowOf(listOf())).map { environmentId to it }
                }
                emitAll(
                    if (states.isEmpty()) flowOf(mapOf<RemoteProject.EnvironmentId, List<Pair<ChannelId, ToolDescription>>>())
                    else combine(states) { it.toMap() }
                )
            }
            .stateIn(coroutineScope, SharingStarted.Lazily, mapOf())

    override suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: Map<RemoteProject.EnvironmentId, List<Pair<ChannelId, ToolDescription>>>
    ): List<LaunchMethodWithPriority> {
        // Only cached stub remote projects are handled, and every other project gets an empty
        // list.
        if (project !is RemoteProject || project.source != RemoteProject.Source.CachedStub) return listOf()
        // A missing key means the stub is gone or no state has been computed yet. An environment
        // without a tool manager has an empty list, so it passes this check.
        val installedTools = externalState[project.environmentId] ?: return listOf()

        // Reverse lookup to the DevEnvironmentId that the manager needs, matched by converting
        // each key. The first match wins.
        val id = source.stubState.value.keys.firstOrNull { it.toProjectEnvironmentId() == project.environmentId }

        if (id == null) {
            Logger.warn("Couldn't find environment for project ${project.name}: couldn't find environment id: $id")
            return listOf()
        }


        // Null while the environment is unknown or has no raw interfaces, which is treated as not
        // connected.
        val rawDevEnv = devEnvironmentManager.findEnvironment(id)?.rawInterfaces?.value
        if (rawDevEnv == null) {
            Logger.debug { "Environment: $id is not connected. Skipping..." }
            return listOf()
        }
        // coroutineScope suspends until any child coroutines started by launchMethodsFor finish.
        return coroutineScope {
            rawDevEnv.launchMethodsFor(project, installedTools, this@CachedRemoteProjectLaunchMethodUpdater)
        }
    }

    private fun getToolStateManagerFlow(
        scope: CoroutineScope,
        devEnvironmentId: DevEnvironmentId
    ): Flow<ToolStateManager?> {
        // transformLatest drops the old interface stream whenever the environment changes. A
        // missing environment emits a single null, which the state flow turns into an empty tool
        // list.
        return devEnvironmentManager.environmentState(devEnvironmentId)
            .transformLatest { devEnv ->
                emitAll(devEnv?.rawInterfaces?.map { it?.getToolStateManager(scope) } ?: SingleStateFlow(null))
            }
    }
}
