/*
 * Models the serializable states of a tool channel, each carrying the channel, tool and change
 * options; Verifying also holds the target build and a file path.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState {

    val channel: Channel
    val tool: EphemeralTool
    val changeOptions: ChangeOptions

    /**
     * Configuring states narrow the tool type to an installed tool.
     */
    sealed interface Configuring : ChannelState {
        override val tool: InstalledTool
    }

    interface HasTargetBuild {
        val build: ToolBuild
    }

    @Serializable
    data class Verifying(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        @Serializable(with = OkioPathSerializer::class)
        val file: Path,
    ) : ChannelState, HasTargetBuild

}
