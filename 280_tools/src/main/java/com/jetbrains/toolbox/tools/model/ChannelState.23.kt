package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState : State {
    sealed interface HasTargetBuild : ChannelState { val build: ToolBuild }
    /**
     * Marker with no members, tested by type only.
     */
    interface Cancelable
    interface HoldsInstalledTool {
        val channel: Channel; val tool: InstalledTool
    }

    interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

    /**
     * Okio Path has no serializer of its own, so each patch path uses OkioPathSerializer; without
     * the annotation this state cannot be serialized.
     */
    @Serializable
    data class Patching(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        val patches: List<Pair<ToolPatch, @Serializable(OkioPathSerializer::class) Path>>,
    ) : ChannelState, Cancelable, HoldsInstalledTool, HasTargetBuild
}
