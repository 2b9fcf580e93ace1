package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolReconfigurator

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

import okio.Path

/**
 * Every per-tool operation takes a ChannelId, and install returns one. The same id keys model,
 * channelState and all later calls for that tool.
 */
interface ToolManager {
    /**
     * Maintains the state of each tool.
     * */
    val model: StateFlow<Map<ChannelId, ChannelState>>

    /**
     * Maintains the state of a specific tool.
     * */
    val channelState: Map<ChannelId, StateFlow<ChannelState>>

    /**
     * Flow of transitions that happen inside the state machine.
     * An event happens, causing the state to transition to another state.
     * This flow is common for all tools.
     * */
    val transitions: SharedFlow<TransitionEvent<ChannelState, ChannelEvent>>

    /**
     * @param build what tool to install and its metadata
     * @param source where does the request come from (api or manual installation)
     * @param path where to install the tool
     * @return identifier
     * */
    fun install(
        build: ToolBuild,
        source: InstallSource = InstallSource.InstalledByUser,
        path: Path? = null,
        reason: String? = null,
    ): ChannelId


    /**
     * @param id of the tool
     * */
    fun update(id: ChannelId)

    /**
     * @param id of the tool
     * */
    fun updateToSkipped(id: ChannelId)

    /**
     * @param id of the tool
     * */
    fun downgrade(id: ChannelId)

    /**
     * @param id of the tool
     * */
    fun uninstall(id: ChannelId)

    /**
     * @param id of the tool
     * @return the uninstall result
     * */
    suspend fun canUninstall(id: ChannelId): UninstallResult

    /**
     * This takes no ChannelId, so it is not scoped to one tool. A single install can still pass
     * its own path.
     */
    fun changeInstallationDirectory(path: Path)

    /**
     * @param id of the tool
     * */
    fun changeChannelSettings(id: ChannelId, block: (Channel) -> Channel)

    /**
     * Batch form of reconfigure: it takes the same ToolReconfigurator, but no ChannelId narrows it
     * to one tool.
     */
    fun reconfigureAll(with: ToolReconfigurator)

    /**
     * @param id of the tool
     * */
    fun reconfigure(id: ChannelId, with: ToolReconfigurator)

    /**
     * Unlike update and updateTo, this names neither a tool nor a target build.
     */
    fun updateAll()

    /**
     * @param id of the tool
     * */
    fun cancelInstallOrUpdate(id: ChannelId)

    /**
     * @param id of the tool
     * */
    fun refresh(id: ChannelId)

    /**
     * @param id of the tool
     * */
    fun resetSettings(id: ChannelId)

    /**
     * @param id of the tool
     * */
    fun skipUpdate(id: ChannelId, version: String)

    /**
     * @param id of the tool
     * */
    fun updateTo(id: ChannelId, build: ToolBuild)
}
