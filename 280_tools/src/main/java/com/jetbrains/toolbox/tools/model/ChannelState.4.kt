package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState : State {

    val channel: Channel

    val changeOptions: ChangeOptions

    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    /**
     * Not a ChannelState itself; its channel property matches ChannelState's, so one override
     * serves both.
     */
    interface HoldsInstalledTool {
        val channel: Channel

        val tool: InstalledTool
    }

    interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

    /**
     * requestNumber has a default of 0, so serialized data may omit it.
     */
    @Serializable
    data class Refreshing(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        val requestNumber: Int = 0,
    ) : ChannelState, HoldsInstalledTool

}
