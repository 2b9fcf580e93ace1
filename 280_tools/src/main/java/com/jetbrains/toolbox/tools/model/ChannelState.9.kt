package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Sealed so kotlinx.serialization knows every subtype when serializing this state polymorphically.
 */
@Serializable
sealed interface ChannelState : State {

    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

    @Serializable
    data class SelfUpdate(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        @Serializable(with = OkioPathSerializer::class) val unpackedDirectory: Path,
    ) : ChannelState, HasTargetBuild

}
