package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState : State {

    /**
     * A state that targets a specific build.
     */
    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    /**
     * A state that holds onto information about an installed tool.
     */
    interface HoldsInstalledTool {
        /**
         * Not a ChannelState subtype, so any state can be checked for it to reach the channel and
         * tool.
         */
        val channel: Channel
        val tool: InstalledTool
    }

    interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool {
    }

    /**
     * The directory is an okio Path, which kotlinx.serialization cannot encode alone, so
     * OkioPathSerializer is named.
     */
    @Serializable
    data class CancellingPendingUpdate(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        @Serializable(OkioPathSerializer::class) val directory: Path,
    ) : ChannelState, HoldsInstalledTool
}
