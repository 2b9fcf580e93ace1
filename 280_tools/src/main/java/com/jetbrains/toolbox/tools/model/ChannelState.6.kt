package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState : State {
    /**
     * Marker with no members; InstallingExternally implements it.
     */
    interface Cancelable

    /**
     * Sealed, so implementers must live in this module and package.
     */
    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    /**
     * Combines a target build with an installed tool.
     */
    interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

    /**
     * Tool is being installed externally
     */
    @Serializable
    data class InstallingExternally(
        override val channel: Channel,
        override val tool: InstallingTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
    ) : ChannelState, HasTargetBuild, Cancelable

}
