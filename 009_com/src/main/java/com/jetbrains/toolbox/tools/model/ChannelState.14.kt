package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState {
    /**
     * A state that configures an installed tool.
     */
    sealed interface Configuring : ChannelState {
        override val tool: InstalledTool
    }

    /**
     * A pending update is being cancelled; keeps the directory it was prepared in.
     */
    @Serializable
    data class CancellingPendingUpdate(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        @Serializable(with = OkioPathSerializer::class)
        val directory: Path,
    ) : ChannelState
}
