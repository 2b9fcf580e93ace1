package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState {
    val channel: Channel
    val tool: EphemeralTool
    val changeOptions: ChangeOptions

    /**
     * Configuring states are cancelable and hold an installed tool.
     */
    sealed interface Configuring : ChannelState, Cancelable, HoldsInstalledTool

    @Serializable
    data class Initial(
        override val channel: Channel,
        override val tool: EphemeralTool,
    ) : ChannelState {
        // Computed on each access so it is not part of the serialized form
        override val changeOptions: ChangeOptions
            get() = ChangeOptions.noChanges
    }
}
