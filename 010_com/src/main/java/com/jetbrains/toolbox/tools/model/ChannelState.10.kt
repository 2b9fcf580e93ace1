/*
 * Models channel states as a sealed serializable hierarchy, where interfaces such as Cancelable,
 * HoldsInstalledTool and HasTargetBuild let callers check what a state carries.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState {

    /**
     * Marker with no members; a state is cancelable only by implementing it.
     */
    interface Cancelable

    sealed interface Configuring : ChannelState, Cancelable, HoldsInstalledTool

    interface HoldsInstalledTool {

        val channel: Channel
        val tool: InstalledTool
    }

    interface HasTargetBuild {

        val build: ToolBuild
    }

    /**
     * Each patch is paired with a path, which uses OkioPathSerializer because okio's Path has no
     * built-in kotlinx serializer.
     */
    @Serializable
    data class PatchVerifying(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        val patches: List<Pair<ToolPatch, @Serializable(with = OkioPathSerializer::class) Path>>,
    ) : ChannelState, Cancelable, HasTargetBuild, HoldsInstalledTool

}
