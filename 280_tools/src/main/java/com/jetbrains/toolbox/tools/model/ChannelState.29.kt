package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * Subtypes must be serializable to be restored as a channel state.
 */
@Serializable
sealed interface ChannelState : State {
    /**
     * A marker for states like [ResettingSettings] that hold the installed tool
     */
    interface HoldsInstalledTool {
        /**
         * Code that only knows a state holds an installed tool can still read the tool and its
         * channel here.
         */
        val tool: InstalledTool
        val channel: Channel
    }

    /**
     * State of a channel while the settings of its installed tool are being reset.
     */
    @Serializable
    data class ResettingSettings(override val channel: Channel,
                                 override val tool: InstalledTool,
                                 override val changeOptions: ChangeOptions) : ChannelState, HoldsInstalledTool

    /**
     * Marker interface for states that have an associated target build.
     */
    sealed interface HasTargetBuild: ChannelState {
        /**
         * The target build of this state.
         */
        val build: ToolBuild
    }

    /**
     * A state that has a target build and holds the installed tool while a pending update is refreshed.
     */
    interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

    /**
     * Marker interface for terminal states.
     */
    interface Terminal

    /**
     * State of a channel for an uninstalled tool.
     */
    @Serializable
    data class Uninstalled(override val channel: Channel,
                           override val tool: InstalledTool) : ChannelState, HoldsInstalledTool, Terminal {
        /**
         * A terminal uninstalled state carries no pending change, so every instance reports the
         * same no-change options instead of taking them as a constructor argument.
         */
        override val changeOptions: ChangeOptions = ChangeOptions.noChanges
    }
}
