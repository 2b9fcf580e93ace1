/*
 * Models a channel's state as a closed, serializable set of cases, each carrying a channel, its
 * tool and change options.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * Being sealed lets kotlinx.serialization encode each subclass polymorphically.
 */
@Serializable
sealed interface ChannelState {
    val channel: Channel
    val tool: EphemeralTool
    val changeOptions: ChangeOptions

    sealed interface Configuring : ChannelState {
        /**
         * Narrows tool to InstalledTool for every state in this branch.
         */
        override val tool: InstalledTool
    }

    @Serializable
    data class Idle(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
    ) : ChannelState

    @Serializable
    data class Refreshing(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
    ) : ChannelState
}
