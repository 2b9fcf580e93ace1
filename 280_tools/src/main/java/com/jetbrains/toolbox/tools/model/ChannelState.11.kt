package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState : State {

    // States that work towards a specific build of the tool.
    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    /**
     * Pairs an installed tool with its target build.
     */
    interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

    /**
     * pendingConfigurators defaults to Uninitialized, so this state can be entered without a
     * configurator list.
     */
    @Serializable
    data class ConfiguringAfterInstall (
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val pendingConfigurators: Configuring.Configurators = Configuring.Configurators.Uninitialized,
    ) : Configuring
}
