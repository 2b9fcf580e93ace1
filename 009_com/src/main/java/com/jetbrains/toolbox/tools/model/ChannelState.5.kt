package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState {
    /**
     * States that run configuration steps; they always hold an InstalledTool.
     */
    sealed interface Configuring : ChannelState {
        /**
         * Overriding with InstalledTool lets every Configuring state use its tool without a cast
         * or null check.
         */
        override val tool: InstalledTool
    }

    /**
     * A channel being uninstalled; it always holds an *InstalledTool*.
     * The tool directory is removed by default.
     */
    @Serializable
    data class Uninstalling(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        val removeToolDirectory: Boolean = true
    ) : ChannelState
}
