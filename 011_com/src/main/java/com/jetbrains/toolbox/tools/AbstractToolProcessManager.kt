/*
 * Derives live status maps, keyed by channel and by project, from the manager's process list. On
 * each new list, flatMapLatest drops the old subscription and combines the current processes'
 * state flows; the result is shared in the given scope, starts on first collection and reads as an
 * empty map until then.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn

internal abstract class AbstractToolProcessManager(private val coroutineScope: CoroutineScope) : ToolProcessManager {

    /**
     * States without a channel id are left out; if two processes share a channel, the one later in
     * the list wins, because map plus replaces an existing key.
     */
    override suspend fun getStatusPerChannel(): StateFlow<Map<ChannelId, ToolStatus>> = getProcesses().flatMapLatest {
        // An empty process list maps straight to an empty map instead of combining no flows.
        if (it.isEmpty()) {
            SingleStateFlow(emptyMap())
        } else {
            it.map { toolProcess -> toolProcess.getState() }.combineStates { states ->
                states.fold(emptyMap<ChannelId, ToolStatus>()) { initial, latest ->
                    latest.channelIdOrNull?.let { channelId -> initial + (channelId to latest.toStatus()) }
                        ?: initial
                }
            }
        }
    }.stateIn(coroutineScope, SharingStarted.Lazily, emptyMap())

    override suspend fun getStatusPerProject(): StateFlow<Map<ProjectPath, ToolStatus>> = getProcesses().flatMapLatest {
        if (it.isEmpty()) {
            SingleStateFlow(emptyMap())
        } else {
            it.map { toolProcess -> toolProcess.getState() }.combineStates { states ->
                states.fold(emptyMap<ProjectPath, ToolStatus>()) { initial, latest ->
                    val latestStatus = latest.toStatus()
                    // A project shared by several processes keeps the lowest status
                    val newEntries = (latest as? ToolProcessState.HasProjects)?.projects?.associateWith {
                        // getOrDefault falls back to latestStatus, so a project seen for the first
                        // time simply takes that status.
                        minOf(initial.getOrDefault(it, latestStatus), latestStatus)
                    } ?: emptyMap()
                    initial + newEntries
                }
            }
        }
    }.stateIn(coroutineScope, SharingStarted.Lazily, emptyMap())
}
