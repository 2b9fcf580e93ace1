/*
 * Keeps the available-client source in step with the client builds in the tool manager's model,
 * plus one fixed build. The model is mapped to a set of client counterparts, and two coroutines
 * started at construction feed that set into update: one on each change, one whenever an update
 * check is running. Update fetches build info per counterpart, adds each build it gets, then calls
 * retain with the full set, all under one mutex.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AvailableJBClientSourceSynchronizer(
    private val clientBuildInfoProvider: ClientBuildInfoProvider,
    private val availableJbClientSource: AvailableJBClientSource,
    toolManager: ToolManager,
    applicationsRefresher: ApplicationsRefresher,
    coroutineScope: CoroutineScope
) {

    // Fixed client build that is always part of the counterparts
    private val someClient = ToolCounterpart.JBClient(
        BuildNumber("233.6745.305")
    )

    /**
     * Being a set, this collapses duplicate build numbers, and the fixed build is present even
     * when no client is installed.
     */
    private val counterparts: StateFlow<Set<ToolCounterpart.JBClient>> = toolManager.model
        .mapState { model ->
            model.values.filter { it.tool.toolId == WellKnownApplications.jetBrainsClient }
                .map { ToolCounterpart.JBClient(it.tool.buildNumber) }.plus(someClient).toSet()
        }

    /**
     * Serializes the two update callers so registration checks and additions do not interleave.
     */
    private val mutex = Mutex()

    init {
        coroutineScope.launch {
            // collectLatest cancels an unfinished update when a newer set arrives.
            counterparts.collectLatest { update(it) }
        }
        coroutineScope.launch {
            // Re-fetch all client builds whenever an update check is running
            applicationsRefresher.checkingForUpdatesStatus
                .filter { it.running }
                .collect { update(counterparts.value, updateAll = true) }
        }
    }

    private suspend fun update(allTools: Set<ToolCounterpart>, updateAll: Boolean = false) {
        mutex.withLock {
            // Normally skips counterparts already registered, while a running update check
            // refetches every one; a null build is simply not added.
            val tools = when {
                updateAll -> allTools
                else -> allTools.filter { !availableJbClientSource.registeredCounterparts.contains(it) }
            }
            tools.forEach { toolCounterpart ->
                clientBuildInfoProvider.getBuild(toolCounterpart)
                    ?.let { serializableBuild ->
                        availableJbClientSource.addBuild(toolCounterpart, serializableBuild)
                    }
            }
            availableJbClientSource.retain(allTools)
        }
    }
}
