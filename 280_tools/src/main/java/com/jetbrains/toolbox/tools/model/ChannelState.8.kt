package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState : State {

    /**
     * A state containing an [InstalledTool]. Use this when the state assumes that there's a
     * local installation available on the machine.
     */
    interface HoldsInstalledTool {
        /**
         * Recovering takes this as a constructor property, so it is serialized with that state.
         */
        val channel: Channel

        val tool: InstalledTool
    }

    // Marks states whose work modifies the installation directory
    interface ModifiesInstallationDirectory


    /**
     * A state that refers to a [ToolBuild]. In this case, [build] will always be non-null.
     */
    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }
    /**
     * Refreshes a pending update of an installed tool to a target build.
     */
    interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

    /**
     * Recovery of an installed tool on a channel.
     */
    @Serializable
    data class Recovering(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions
    ) : ChannelState, HoldsInstalledTool, ModifiesInstallationDirectory
}
