/*
 * Models a channel's state as a serializable sealed hierarchy, where each state pairs a channel
 * with a tool and the change options it offers.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState {
    val channel: Channel
    val tool: EphemeralTool
    val changeOptions: ChangeOptions

    sealed interface Configuring: ChannelState {
        override val tool: InstalledTool
    }

    @Serializable
    data class Initial(
        override val channel: Channel,
        override val tool: EphemeralTool,
    ): ChannelState {
        /**
         * Computed on each read, so an Initial state carries no change options: all three
         * arguments are null.
         */
        override val changeOptions: ChangeOptions
            get() = ChangeOptions(null, null, null)
    }
}
