package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Sealed and serializable, so kotlinx.serialization stores each subtype with a type discriminator
 * and restores the right class when decoding.
 */
@Serializable
sealed interface ChannelState {

    /**
     * Installing does not implement this, so it is neither Cancelable nor HoldsInstalledTool.
     */
    sealed interface Configuring : ChannelState, Cancelable, HoldsInstalledTool

    /**
     * Represents a channel in an installing state.
     *
     * @property unpackedDirectory Path to the directory containing the unpacked tool files.
     */
    @Serializable
    data class Installing(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        @Serializable(OkioPathSerializer::class)
        val unpackedDirectory: Path
    ) : ChannelState, HasTargetBuild

    /**
     * Interface for states that have a target build.
     */
    interface HasTargetBuild {
        val build: ToolBuild
    }
}
