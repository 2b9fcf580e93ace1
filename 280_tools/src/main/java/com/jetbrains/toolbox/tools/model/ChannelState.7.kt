package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState : State {
    val tool: EphemeralTool

    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    /**
     * Marker without members; Installing carries it to flag states that change the installation
     * directory.
     */
    interface ModifiesInstallationDirectory

    interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

    @Serializable
    data class Installing(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,

        override val build: ToolBuild,

        @Serializable(with = OkioPathSerializer::class) val unpackedDirectory: Path, //The directory that holds the unpacked installation files
        val stage: ChannelEvent.ResumeInstallation.Stage? = null,
        val staged: Boolean = false,
    ) : ChannelState, HasTargetBuild, ModifiesInstallationDirectory

}
