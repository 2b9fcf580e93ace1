/*
 * Defines the closed set of events a tool channel can report or receive, as a sealed hierarchy
 * that kotlinx.serialization encodes polymorphically, writing each concrete type's serial name as
 * the discriminator. Events marked Queueable (Refresh, ConfigurationRequired and every Request)
 * form a subset the type system keeps apart from plain status notifications. Because the hierarchy
 * is sealed, a when over ChannelEvent or Request can be exhaustive, and a when without an else
 * branch must then handle any new subtype.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.tools.UninstallResult
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import okio.Path

@Serializable
sealed interface ChannelEvent {

    /**
     * Marker interface for events which can be queued.
     */
    @Serializable
    sealed interface Queueable : ChannelEvent

    @Serializable
    sealed interface MultiQueueable : Queueable

    @Serializable
    data class ToolInstanceChanged(val toolInstance: ToolInstance) : ChannelEvent {
        /**
         * toString prints only the class name, so logging this event leaves out the whole
         * ToolInstance.
         */
        override fun toString(): String = "${this::class.simpleName}()"
    }

    @Serializable
    data object Refresh : Queueable

    @Serializable
    data object DirectoryMissing : ChannelEvent

    @Serializable
    data class Refreshed(val toolInstance: ToolInstance, val changeOptions: ChangeOptions) : ChannelEvent {
        /**
         * Only changeOptions is printed, and the ToolInstance is left out of the string.
         */
        override fun toString(): String = "${this::class.simpleName}(changeOptions=$changeOptions)"
    }

    /**
     * Files of the channel's tool build that have been downloaded.
     */
    @Serializable
    data class Downloaded(val files: List<@Serializable(with = OkioPathSerializer::class) Path>) : ChannelEvent {
        /**
         * Wraps a single path in a one-element list, so Downloaded(path) equals
         * Downloaded(listOf(path)) under data-class equality.
         */
        constructor(file: Path) : this(listOf(file))
    }

    @Serializable
    data class Copied(val channel: Channel, val tool: InstalledTool) : ChannelEvent

    @Serializable
    data class Installed(val toolInstance: ToolInstance) : ChannelEvent {
        override fun toString(): String = "${this::class.simpleName}()"
    }

    /**
     * The error is not serialized; a deserialized event carries an empty one.
     */
    @Serializable
    data class Failed(@Transient val error: LocalizableString = notr("")) : ChannelEvent

    @Serializable
    data class UninstallFailed(val reason: UninstallResult) : ChannelEvent

    @Serializable
    data object VerificationSuccessful : ChannelEvent

    @Serializable
    data object VerificationFailed : ChannelEvent

    @Serializable
    data class PatchingSuccessful(
        @Serializable(with = OkioPathSerializer::class)
        val directory: Path
    ) : ChannelEvent

    @Serializable
    data object PatchingFailed : ChannelEvent

    @Serializable
    data class Unpacked(
        @Serializable(with = OkioPathSerializer::class)
        val directory: Path
    ) : ChannelEvent

    @Serializable
    data object Uninstalled : ChannelEvent

    @Serializable
    data class ConfigurationRequired(val configurator: ToolReconfigurator) : Queueable

    @Serializable
    data class Completed(val channel: Channel, val tool: InstalledTool) : ChannelEvent {
        /**
         * The channel and tool are left out of the string output, as with Installed.
         */
        override fun toString(): String = "${this::class.simpleName}()"
    }

    @Serializable
    data object Detected : ChannelEvent

    @Serializable
    sealed interface Request : Queueable {
        @Serializable
        data class Install(val build: ToolBuild) : Request

        @Serializable
        data object Update : Request

        @Serializable
        data object UpdateToSkipped : Request

        @Serializable
        data class UpdateTo(val toolBuild: ToolBuild) : Request

        @Serializable
        data object Downgrade : Request

        @Serializable
        data object Cancel : Request

        @Serializable
        data object ResetSettings : Request

        @Serializable
        data object Uninstall : Request
    }
}
