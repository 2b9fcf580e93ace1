/*
 * Declares the control surface for installed tools, where every command names an installation by
 * its ChannelId. Callers issue commands such as install, update, downgrade, uninstall and
 * reconfigure, then watch the outcome through flows. State is exposed both per channel and as one
 * combined map, and transitions is a shared flow of events typed over ChannelState and
 * ChannelEvent.
 */
package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolConfigurator

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface ToolManager {
    val channelState: Map<ChannelId, StateFlow<ChannelState>>

    val model: StateFlow<Map<ChannelId, ChannelState>>

    val transitions: SharedFlow<TransitionEvent<ChannelState, ChannelEvent>>

    /**
     * Returns a ChannelId that the other commands take; the source defaults to InstalledByUser
     * when not given.
     */
    fun install(
        build: ToolBuild,
        source: InstallSource = InstallSource.InstalledByUser
    ): ChannelId

    fun update(channelId: ChannelId)

    fun updateToSkipped(channelId: ChannelId)

    fun downgrade(channelId: ChannelId)

    fun uninstall(channelId: ChannelId)

    fun canUninstall(channelId: ChannelId): UninstallResult

    /**
     * Settings change through a function from the current Channel to its replacement rather than
     * by passing a new value.
     */
    fun changeChannelSettings(channelId: ChannelId, transform: (Channel) -> Channel)

    fun reconfigureAll(configurator: ToolConfigurator)

    fun reconfigure(channelId: ChannelId, configurator: ToolConfigurator)

    fun updateAll()

    fun cancelInstallOrUpdate(channelId: ChannelId)

    fun migrate(
        tool: MigrationManager.Tool,
        settings: ChannelSettings,
        settingsModel: ToolSettingsModel
    ): ChannelId

    fun refresh(channelId: ChannelId)

    fun resetSettings(channelId: ChannelId)

    fun skipUpdate(
        channelId: ChannelId,
        version: String
    )
}
