package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * Sealed, so every state lives in this module and package, letting when-expressions over states
 * stay exhaustive.
 */
@Serializable
public sealed interface ChannelState : State {
    public sealed interface HasTargetBuild : ChannelState {
        public val build: ToolBuild
    }

    public interface HoldsInstalledTool {
        public val channel: Channel
        public val tool: InstalledTool
    }

    // Marker for states that change the tool's installation directory.
    public interface ModifiesInstallationDirectory

    public interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

    /**
     * removeToolDirectory defaults to true; callers must pass false explicitly to keep the
     * directory.
     */
    @Serializable
    public data class Uninstalling(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        val removeToolDirectory: Boolean = true
    ) : ChannelState, HoldsInstalledTool, ModifiesInstallationDirectory
}
