package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
public sealed interface ChannelState : State {

    /**
     * State that targets a specific build of the tool.
     */
    public sealed interface HasTargetBuild : ChannelState {

        /**
         * The build this state targets.
         */
        public val build: ToolBuild
    }

    /**
     * State that holds the installed tool of a channel.
     */
    public interface HoldsInstalledTool {

        /**
         * The channel the tool belongs to.
         */
        public val channel: Channel

        /**
         * The installed tool.
         */
        public val tool: InstalledTool
    }

    /**
     * Marker for states that have a target build and hold the installed tool.
     */
    public interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

    /**
     * The tool failed to update to the given build.
     *
     * @property reason the cause of the failure.
     */
    @Serializable
    public data class UpdateFailed(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        public val reason: FailedUpdate.Reason
    ) : ChannelState, HasTargetBuild, HoldsInstalledTool

}
