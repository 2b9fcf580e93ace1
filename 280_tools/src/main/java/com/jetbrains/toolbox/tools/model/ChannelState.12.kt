package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState : State {

    /**
     * A state containing a build being targeted during state transition.
     */
    sealed interface HasTargetBuild : ChannelState {
        /**
         * The build the transition moves toward, which can differ from the build of the currently
         * installed tool.
         */
        val build: ToolBuild
    }

    /**
     * A state indicating that the channel is refreshing pending update info.
     */
    interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

    /**
     * Represents a channel state where configuration is running after a tool update operation.
     *
     * In this state:
     * - The property [changeOptions] describe the options used for the update.
     * - The property [previousToolInstance] holds the tool instance of the tool, before the update took place.
     *
     * @property changeOptions The options used for the tool update.
     * @property previousToolInstance The tool instance of the tool, before the update took place.
     */
    @Serializable
    data class ConfiguringAfterUpdate internal constructor(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        val previousToolInstance: ToolInstance,
        override val pendingConfigurators: Configuring.Configurators = Configuring.Configurators.Uninitialized,
    ) : ChannelState, Configuring
}
