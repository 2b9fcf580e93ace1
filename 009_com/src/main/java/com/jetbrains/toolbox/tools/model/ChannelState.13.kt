package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.UninstallResult
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState {
    val channel: Channel
    /**
     * Subtypes narrow this to InstalledTool, so InstalledTool must remain a subtype of
     * EphemeralTool.
     */
    val tool: EphemeralTool
    val changeOptions: ChangeOptions

    /**
     * A state in which an installed tool is being configured.
     */
    sealed interface Configuring : ChannelState {
        /** The tool that should be configured. */
        override val tool: InstalledTool
    }

    /**
     * A state that has a target build.
     */
    interface HasTargetBuild {
        /** The target build. */
        val build: ToolBuild
    }

    /**
     * A state in which an update of an installed tool is pending.
     */
    @Serializable
    data class UpdatePending(
            override val channel: Channel,
            override val tool: InstalledTool,
            override val changeOptions: ChangeOptions,
            override val build: ToolBuild,
            @Serializable(with = OkioPathSerializer::class)
            val directory: Path,
            val reason: UninstallResult,
    ) : ChannelState, HasTargetBuild
}
