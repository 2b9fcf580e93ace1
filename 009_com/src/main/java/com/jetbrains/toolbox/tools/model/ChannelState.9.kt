/*
 * Models serializable states of a tool channel, such as PatchVerifying, which holds the target
 * build and each patch paired with its file path, serialized through OkioPathSerializer.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState {

    /**
     * Configuring states expose their tool as an InstalledTool.
     */
    sealed interface Configuring : ChannelState {
        override val tool: InstalledTool
    }

    /**
     * This does not extend ChannelState, so a state adds it alongside ChannelState, as
     * PatchVerifying does.
     */
    interface HasTargetBuild {
        /**
         * Target build of the tool.
         */
        val build: ToolBuild
    }

    /**
     * The patches for the target build are being verified.
     */
    @Serializable
    data class PatchVerifying(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        val patches: List<Pair<ToolPatch, @Serializable(OkioPathSerializer::class) Path>>,
    ) : ChannelState, HasTargetBuild

}
