/*
 * Models a channel's states as a serializable sealed hierarchy, where marker interfaces tag states
 * that can be cancelled or carry a target build, and Verifying combines both.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState {

    interface Cancelable

    /**
     * Being sealed, every Configuring state must be declared in this module, and each one is
     * cancelable.
     */
    sealed interface Configuring : ChannelState, Cancelable, HoldsInstalledTool

    interface HasTargetBuild {
        val build: ToolBuild
    }

    // State while a downloaded build file is being verified.
    @Serializable
    data class Verifying(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        @Serializable(with = OkioPathSerializer::class)
        val file: Path
    ) : ChannelState, Cancelable, HasTargetBuild
}
