package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState {

    /**
     * Every configuring state can be cancelled and still carries its channel and installed tool.
     */
    sealed interface Configuring : ChannelState, Cancelable, HoldsInstalledTool

    /**
     * A state that holds a [channel] and the [tool] installed from it.
     */
    interface HoldsInstalledTool {
        val channel: Channel
        val tool: InstalledTool
    }

    /**
     * @property channel
     * @property tool an [InstalledTool]
     * @property changeOptions this channel's change options.
     */
    @Serializable
    data class Idle(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
    ) : ChannelState, HoldsInstalledTool

    /**
     * The installed tool of the channel is being refreshed.
     */
    @Serializable
    data class Refreshing(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
    ) : ChannelState, HoldsInstalledTool

}
