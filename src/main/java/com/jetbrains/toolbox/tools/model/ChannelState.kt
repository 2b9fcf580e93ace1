@file:UseSerializers(serializerClasses = [OkioPathSerializer::class])

package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.WellKnownApplications
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.UseSerializers
import okio.Path

/**
 * Returns null unless this is a ChannelState holding an InstalledTool.
 */
fun State.toToolInstanceOrNull(): ToolInstance? =
    if (this is ChannelState) (tool as? InstalledTool)?.let { ToolInstance(channel, it) } else null

fun ChannelState.HoldsInstalledTool.toToolInstance(): ToolInstance = ToolInstance(channel, tool)

fun ChannelState.canLaunchInstalledBuild(expectedBuildNumber: String): Boolean {
    val tool = (tool as? InstalledTool) ?: return false
    if (tool.buildNumber.value != expectedBuildNumber) return false
    // Past the build check, transfer states allow launch only when staged; unlisted states never
    // do.
    return when (this) {
        is ChannelState.Idle, is ChannelState.Refreshing -> true
        is ChannelState.Downloading -> staged
        is ChannelState.Verifying -> staged
        is ChannelState.Unpacking -> staged
        is ChannelState.StagedUpdate, is ChannelState.ReplacingStagedUpdate, is ChannelState.DiscardingStagedUpdate -> true
        else -> false
    }
}

/**
 * Sealed, so kotlinx.serialization can handle its serializable subtypes polymorphically, and every
 * state lives in this module and package, letting when-expressions over states stay exhaustive.
 */
@Serializable
sealed interface ChannelState : State {
    val channel: Channel

    /**
     * All the change options available for the tool in this state.
     */
    val changeOptions: ChangeOptions

    /**
     * Marker interface for terminal states.
     */
    interface Terminal

    /**
     * A marker interface implemented by states that can be canceled; it has no members and is
     * tested by type only.
     */
    interface Cancelable

    interface Measurable {
        val progress: ActionProgress
    }

    /**
     * A state containing an [InstalledTool]. Use this when the state assumes that there's a
     * local installation available on the machine.
     *
     * Not a ChannelState itself; its channel property matches ChannelState's, so one override
     * serves both, and code that only knows a state holds an installed tool can still read the
     * tool and its channel here.
     */
    interface HoldsInstalledTool {
        val channel: Channel
        val tool: InstalledTool
    }

    /**
     * A state that refers to a [ToolBuild]. In this case, [build] will always be non-null.
     *
     * This interface allows generic access to the [build] being unpacked/downloaded for any tool
     * state that has a build as part of the state.
     */
    sealed interface HasTargetBuild : ChannelState {
        /**
         * The build the transition moves toward, which can differ from the build of the currently
         * installed tool.
         */
        val build: ToolBuild
    }

    sealed interface Configuring : ChannelState, HoldsInstalledTool {
        val pendingConfigurators: Configurators

        sealed interface Configurators {
           data object Uninitialized : Configurators

            data class Pending(val configurators: List<ToolConfigurator>): Configurators

            // Display name of the first pending configurator, if any
            val displayName: StateFlow<LocalizableString>?
                get() {
                    // Null both before initialization and when the pending list is empty, so this
                    // value alone cannot tell those two cases apart.
                    return when (this) {
                        Uninitialized -> null
                        is Pending -> {
                            this.configurators.firstOrNull()?.displayName
                        }
                    }
                }
        }
    }

    sealed interface PendingToolUpdate {
        val build: ToolBuild
        val reason: UninstallResult
    }

    /**
     * Intermediate states that have information regarding a tool that is already installed
     * and an imminent update for that tool: implementers provide one channel for both parents,
     * plus the target build and the installed tool.
     */
    interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

    sealed interface SupportRestart {
       /**
        * This resolves to the nested SupportRestart.State below, not the outer State that
        * ChannelState extends.
        */
       val restartState: State

        @Serializable
        sealed interface State {
            @Serializable
            data object Idle : State {
                override fun toString() = "Idle"
            }
            @Serializable
            data class ToolIsStopping(val force: Boolean = false) : State
            @Serializable
            data class FailedToStopTool(val force: Boolean) : State
        }
    }

    // Marks states whose work modifies the installation directory
    interface ModifiesInstallationDirectory

    object Factory

    companion object

    /* === Update === */

    /**
     * Base state of the tool: it has a channel and a tool, and offers no changes.
     */
    @Serializable
    data class Initial(override val channel: Channel, override val tool: EphemeralTool): ChannelState {
      override val changeOptions: ChangeOptions
        get() = ChangeOptions.noChanges
    }

    data class Preinstalling(val preinstalledChannel: PreinstalledChannel) : ChannelState, ModifiesInstallationDirectory {
        /**
         * Only the installation directory comes from the preinstalled channel; the update filter
         * is always the default.
         */
        override val channel: Channel
            get() = Channel(updateFilter = UpdateFilter(), installationDirectory = preinstalledChannel.installationDirectory)

        /**
         * A preinstalling channel never offers change options.
         */
        override val changeOptions: ChangeOptions
            get() = ChangeOptions.noChanges

        /**
         * Built anew on each read from the unknown application and BuildNumber.ZERO, so it carries
         * no real build to compare against.
         */
        override val tool: InstallingTool
            get() = InstallingTool(WellKnownApplications.unknown, "", "", BuildNumber.ZERO, null, null)
    }

    @Serializable
    data class Idle(override val channel: Channel,
                    override val tool: InstalledTool,
                    override val changeOptions: ChangeOptions) : ChannelState, HoldsInstalledTool

    /**
     * requestNumber has a default of 0, so serialized data may omit it.
     */
    @Serializable
    data class Refreshing(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        val requestNumber: Int = 0,
    ) : ChannelState, HoldsInstalledTool

    // State of an update check for an installed tool; its progress is not serialized.
    @Serializable
    data class CheckingForUpdates(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
    ) : ChannelState, Cancelable, HoldsInstalledTool, HasTargetBuild, Measurable {
        /**
         * Transient needs this initializer, so every new or decoded instance starts at 0 with the
         * "Downloading…" label; saved progress is never restored.
         */
        @Transient
        override val progress = ActionProgress(0, trl("Downloading…"))
    }

    /**
     * Tool is being installed externally
     */
    @Serializable
    data class InstallingExternally(
        override val channel: Channel,
        override val tool: InstallingTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
    ) : ChannelState, HasTargetBuild, Cancelable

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

    /**
     * Recovery of an installed tool on a channel.
     */
    @Serializable
    data class Recovering(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions
    ) : ChannelState, HoldsInstalledTool, ModifiesInstallationDirectory

    @Serializable
    data class SelfUpdate(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        @Serializable(with = OkioPathSerializer::class) val unpackedDirectory: Path,
    ) : ChannelState, HasTargetBuild

    /**
     * A pending update of the Toolbox app itself, unpacked into [unpackedDirectory].
     */
    @Serializable
    data class SelfUpdatePending(
      override val channel: Channel,
      override val tool: InstalledTool,
      override val changeOptions: ChangeOptions,
      override val build: ToolBuild,
      @Serializable(OkioPathSerializer::class)
      val unpackedDirectory: Path,
      val proceedOnceInBackground: Boolean,
    ) : ChannelState, HasTargetBuild

    /**
     * pendingConfigurators defaults to Uninitialized, so this state can be entered without a
     * configurator list.
     */
    @Serializable
    data class ConfiguringAfterInstall (
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val pendingConfigurators: Configuring.Configurators = Configuring.Configurators.Uninitialized,
    ) : Configuring

    /**
     * Represents a channel state where configuration is running after a tool update operation.
     *
     * In this state:
     * - The property [changeOptions] describe the options used for the update.
     * - The property [previousToolInstance] holds the tool instance of the tool, before the update took place.
     *
     * @property changeOptions The options used for the tool update.
     * @property previousToolInstance The tool instance of the tool, before the update took place.
     */
    @Serializable
    data class ConfiguringAfterUpdate internal constructor(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        val previousToolInstance: ToolInstance,
        override val pendingConfigurators: Configuring.Configurators = Configuring.Configurators.Uninitialized,
    ) : ChannelState, Configuring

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

    @Serializable
    data class Downloading(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        val staged: Boolean = false,
    ) : ChannelState, Cancelable, Measurable, HasTargetBuild {
        /**
         * Kept out of serialization, equals and copy, so a decoded or copied state starts again at
         * 0 with the "Downloading…" label.
         */
        @Transient
        override val progress: ActionProgress = ActionProgress(0, trl("Downloading…"))
    }

    // Downloading a patch sequence for an installed tool; progress is not serialized.
    @Serializable
    data class PatchDownloading(
      override val channel: Channel,
      override val tool: InstalledTool,
      override val changeOptions: ChangeOptions,
      override val build: ToolBuild,
      val patches: PatchSequence,
    ) : ChannelState, Cancelable, HoldsInstalledTool, HasTargetBuild, Measurable {

      @Transient
      override val progress: ActionProgress = ActionProgress(0, trl("Downloading…"))
    }

    /**
     * Verifying the [file] obtained for the target [build]; [staged] tells whether it belongs to a staged update.
     */
    @Serializable
    data class Verifying(
      override val channel: Channel,
      override val tool: EphemeralTool,
      override val changeOptions: ChangeOptions,
      override val build: ToolBuild,
      @Serializable(OkioPathSerializer::class) val file: Path,
      val staged: Boolean = false,
    ) : ChannelState, Cancelable, HasTargetBuild

    /**
     * Each patch is paired with an okio Path, which needs OkioPathSerializer to be serialized.
     */
    @Serializable
    data class PatchVerifying(
      override val channel: Channel,
      override val tool: InstalledTool,
      override val changeOptions: ChangeOptions,
      override val build: ToolBuild,
      val patches: List<Pair<ToolPatch, @Serializable(OkioPathSerializer::class) Path>>,
    ): ChannelState, Cancelable, HasTargetBuild, HoldsInstalledTool

    /**
     * backupDirectory needs OkioPathSerializer because kotlinx.serialization has no built-in
     * serializer for okio Path.
     */
    @Serializable
    data class BackupVerifying(
      override val channel: Channel,
      override val tool: InstalledTool,
      override val changeOptions: ChangeOptions,
      override val build: ToolBuild,
      @Serializable(OkioPathSerializer::class) val backupDirectory: Path,
    ) : ChannelState,
      HasTargetBuild,
      Cancelable

    /**
     * The package of the tool is unpacking.
     * @param[file] Path to the file being unpacked.
     * @param[staged] Whether the unpacking is staged; `false` unless set.
     */
    @Serializable
    data class Unpacking(
      override val channel: Channel,
      override val tool: EphemeralTool,
      override val changeOptions: ChangeOptions,
      override val build: ToolBuild,
      @Serializable(with = OkioPathSerializer::class)
      val file: Path,
      val staged: Boolean = false,
    ) : ChannelState, Cancelable, HasTargetBuild

    /**
     * A new [build] has been staged in [directory] and is ready to be applied.
     */
    @Serializable
    data class StagedUpdate(
      override val channel: Channel,
      override val tool: InstalledTool,
      override val changeOptions: ChangeOptions,
      override val build: ToolBuild,
      @Serializable(with = OkioPathSerializer::class)
      val directory: Path
    ) : ChannelState,
      Cancelable,
      HasTargetBuild,
      HoldsInstalledTool

    /**
     * Means that the staged update for
     * [channel] is being replaced with the build [replacement].
     */
    @Serializable
    data class ReplacingStagedUpdate(
      override val channel: Channel,
      override val tool: InstalledTool,
      override val changeOptions: ChangeOptions,
      val replacement: ToolBuild,
      @Serializable(with = OkioPathSerializer::class)
      val directory: Path? = null
    ) : ChannelState, HoldsInstalledTool

    /** Discarding a staged update of an installed tool, optionally in the given directory */
    @Serializable
    data class DiscardingStagedUpdate(
      override val channel: Channel,
      override val tool: InstalledTool,
      override val changeOptions: ChangeOptions,
      @Serializable(with = OkioPathSerializer::class) val directory: Path? = null,
    ) : ChannelState, HoldsInstalledTool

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

    // An update of an installed tool that waits to be applied; the directory is stored through OkioPathSerializer.
    @Serializable
    data class UpdatePending(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        @Serializable(OkioPathSerializer::class) val directory: Path,
        override val reason: UninstallResult,
        override val restartState: ChannelState.SupportRestart.State,
        val staged: Boolean = false,
    ) : ChannelState,
        HasTargetBuild, HoldsInstalledTool, PendingToolUpdate, SupportRestart

    /**
     * One build property serves both HasTargetBuild and PendingToolUpdate; staged is false unless
     * given.
     */
    data class RefreshingPendingToolUpdate(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        val directory: Path,
        override val reason: UninstallResult,
        override val restartState: SupportRestart.State,
        val staged: Boolean = false,
    ) : SupportRestart, RefreshingPendingUpdate, PendingToolUpdate

    /**
     * Implements neither PendingToolUpdate nor SupportRestart, so it carries no uninstall reason
     * or restart state.
     */
    data class RefreshingPendingSelfUpdate(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        val directory: Path,
        val proceedOnceInBackground: Boolean,
    ) : RefreshingPendingUpdate

    /**
     * The directory is an okio Path, which kotlinx.serialization cannot encode alone, so
     * OkioPathSerializer is named.
     */
    @Serializable
    data class CancellingPendingUpdate(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        @Serializable(OkioPathSerializer::class) val directory: Path,
    ) : ChannelState, HoldsInstalledTool

    /**
     * State in which a reconfigurator is applied to an installed tool.
     *
     * @property [channel] installed channel
     * @property [tool] installed tool
     * @property [changeOptions] options of the requested change
     * @property [configurator] subcomponent that re-configures the tool
     */
    @Serializable
    data class ApplyingConfigurator(
      override val channel: Channel,
      override val tool: InstalledTool,
      override val changeOptions: ChangeOptions,
      val configurator: ToolReconfigurator
    ) : ChannelState, HoldsInstalledTool

    /**
     * Not a HasTargetBuild state, so it carries no target build.
     */
    @Serializable
    data class ConfigurationPending(
      override val channel: Channel,
      override val tool: InstalledTool,
      override val changeOptions: ChangeOptions,
      override val restartState: SupportRestart.State,
      val terminator: ToolTerminator,
      val configurator: ToolReconfigurator,
    ) : ChannelState, Cancelable, HoldsInstalledTool, SupportRestart

    /**
     * State of a channel while the settings of its installed tool are being reset.
     */
    @Serializable
    data class ResettingSettings(override val channel: Channel,
                                 override val tool: InstalledTool,
                                 override val changeOptions: ChangeOptions) : ChannelState, HoldsInstalledTool

    /**
     * State of a channel for an uninstalled tool.
     */
    @Serializable
    data class Uninstalled(override val channel: Channel,
                           override val tool: InstalledTool) : ChannelState, HoldsInstalledTool, Terminal {
        /**
         * A terminal uninstalled state carries no pending change, so every instance reports the
         * same no-change options instead of taking them as a constructor argument.
         */
        override val changeOptions: ChangeOptions = ChangeOptions.noChanges
    }

    /**
     * @property tool The tool that was being installed.
     * @property reason A message explaining why the installation did not succeed.
     */
    @Serializable
    data class InstallationUnsuccessful(
        override val channel: Channel,
        override val tool: InstallingTool,
        val reason: LocalizableString
    ) : ChannelState, Terminal {
        /**
         * Terminal states expose no change options.
         */
        override val changeOptions: ChangeOptions = ChangeOptions.noChanges
    }

    /**
     * @property tool The installed tool.
     */
    @Serializable
    data class Abandoned(
        override val channel: Channel,
        override val tool: InstalledTool
    ) : ChannelState, Terminal {
        override val changeOptions: ChangeOptions = ChangeOptions.noChanges
    }

    /**
     * The tool failed to update to the given build.
     *
     * @property reason the cause of the failure.
     */
    @Serializable
    public data class UpdateFailed(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        public val reason: FailedUpdate.Reason
    ) : ChannelState, HasTargetBuild, HoldsInstalledTool
}
