package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.i18n.LocalizableString
import com.jetbrains.toolbox.common.i18n.notr
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.UninstallResult
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import okio.Path

/**
 * Each subtype is encoded with its serial name as the type discriminator, which defaults to the
 * fully qualified class name, so renaming or moving a subtype changes the encoded form.
 */
@Serializable
sealed interface ChannelEvent {
    /**
     * Only Request subtypes and ConfigurationRequired implement this, so plain status events
     * cannot be passed where a Queueable is required.
     */
    @Serializable
    sealed interface Queueable : ChannelEvent

    @Serializable
    sealed interface Request : Queueable {
        @Serializable
        object Cancel : Request
        @Serializable
        object Update : Request
        @Serializable
        object UpdateToSkipped : Request
        @Serializable
        data class Install(val build: ToolBuild) : Request
        @Serializable
        object Downgrade : Request

        @Serializable
        object Uninstall : Request
        @Serializable
        object ResetSettings : Request
    }

    @Serializable
    data class ToolInstanceChanged(val toolInstance: ToolInstance) : ChannelEvent

    @Serializable
    object Refresh : ChannelEvent

    @Serializable
    data class Refreshed(val toolInstance: ToolInstance, val changeOptions: ChangeOptions) : ChannelEvent

    @Serializable
    object VerificationSuccessful : ChannelEvent

    @Serializable
    object VerificationFailed : ChannelEvent

    @Serializable
    object PatchingFailed : ChannelEvent

    /**
     * Okio's Path has no built-in serializer, so every Path property names OkioPathSerializer
     * explicitly.
     */
    @Serializable
    data class PatchingSuccessful(@Serializable(with = OkioPathSerializer::class) val directory: Path) : ChannelEvent

    /**
     * Posted while trying to uninstall a tool, if the uninstallation fails.
     */
    @Serializable
    data class UninstallFailed(val reason: UninstallResult) : ChannelEvent

    /**
     * The error is not serialized; a deserialized instance carries an empty error.
     */
    @Serializable
    data class Failed(@Transient val error: LocalizableString = notr("")) : ChannelEvent

    @Serializable
    data class Unpacked(@Serializable(with = OkioPathSerializer::class) val directory: Path) : ChannelEvent

    @Serializable
    data class Migrate(val toolBuild: ToolBuild, @Serializable(with = OkioPathSerializer::class) val directory: Path) :
        ChannelEvent

    /**
     * Posted while trying to install a tool, or migrate an existing installation, in order to indicate we've successfully installed/migrated the tool.
     */
    @Serializable
    data class Installed(val toolInstance: ToolInstance, val isMigration: Boolean) : ChannelEvent

    @Serializable
    object DirectoryMissing : ChannelEvent

    @Serializable
    object Detected : ChannelEvent

    /**
     * The configurator is encoded polymorphically, so its concrete class must be registered in the
     * serializers module used, or encoding fails at runtime.
     */
    @Serializable
    data class ConfigurationRequired(@Polymorphic val configurator: ToolConfigurator) : Queueable

    @Serializable
    data class Completed(val channel: Channel, val tool: InstalledTool) : ChannelEvent

    @Serializable
    data class Copied(val channel: Channel, val tool: InstalledTool) : ChannelEvent

    /**
     * Posted by a downloading object, so that other objects (i.e. listeners) know what did we download.
     */
    @Serializable
    data class Downloaded(val files: List<@Serializable(with = OkioPathSerializer::class) Path>) : ChannelEvent {
        /**
         * Wraps a single file in a one-element list, so listeners always read files.
         */
        constructor(file: Path) : this(listOf(file))
    }

    /**
     * Posted by a tool after a successful uninstall.
     */
    @Serializable
    object Uninstalled : ChannelEvent

    @Serializable
    sealed interface MultiQueueable : Queueable
}
