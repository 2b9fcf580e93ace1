/*
 * Defines the closed set of events that a tool channel can receive or emit, as a sealed hierarchy
 * so that `when` over them can be exhaustive. Events fall into three tiers: plain ChannelEvent,
 * Queueable (every Request plus Refresh and the two configuration demands), and MultiQueueable,
 * which extends Queueable. Most variants are data classes that carry what a handler needs, such as
 * the channel, tool, build, paths or change options. Parameterless cases are data objects, so each
 * has a single instance and a readable name.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.UninstallResult
import okio.Path

sealed interface ChannelEvent {

  /**
   * Marker for events that may be queued; because it is sealed, only subtypes declared in this
   * file can implement it.
   */
  sealed interface Queueable : ChannelEvent

  /**
   * Narrower marker under Queueable; only ToolInstanceChangeRequired and
   * ChannelSettingsChangeRequired implement it.
   */
  sealed interface MultiQueueable : Queueable

  /**
   * Every Request is Queueable through this interface, except the two install classes, which do
   * not implement it.
   */
  sealed interface Request : Queueable {

    data object Uninstall : Request

    /**
     * Nested under Request only for naming; it implements ChannelEvent directly, so it is neither
     * a Request nor Queueable.
     */
    data class Install(
      val channel: Channel,
      val tool: EphemeralTool,
      val changeOptions: ChangeOptions,
      val build: ToolBuild
    ) : ChannelEvent

    /**
     * Like Install, this is a plain ChannelEvent rather than a Request, and it has no change
     * options.
     */
    data class InstallExternally(
      val channel: Channel,
      val tool: InstallingTool,
      val build: ToolBuild
    ) : ChannelEvent

    data object Cancel : Request

    data object Downgrade : Request

    data object ResetSettings : Request

    data object DiscardStagedUpdate : Request

    data class Update(val autoUpdate: Boolean) : Request

    data object UpdateToSkipped : Request

    data class UpdateTo(val toolBuild: ToolBuild) : Request

    data class StageUpdateTo(val toolBuild: ToolBuild) : Request

    data class ApplyStagedUpdate(
      val targetBuildNumber: BuildNumber,
      val initialReason: UninstallResult,
    ) : Request

    /**
     * force defaults to false, so StopToUpdate() and StopToUpdate(false) are equal as data class
     * values.
     */
    data class StopToUpdate(val force: Boolean = false) : Request
  }

  data object Refresh : Queueable

  data class ConfigurationRequired(val configurator: ToolReconfigurator) : Queueable

  data class ConfigurationOnClosedToolRequired(
    val terminator: ToolTerminator,
    val configurator: ToolReconfigurator,
    val buildNumber: BuildNumber
  ) : Queueable

  data class Downloaded(val files: List<Path>) : ChannelEvent {
    /**
     * Wraps one file in a list, so Downloaded(p) equals Downloaded(listOf(p)).
     */
    constructor(file: Path) : this(listOf(file))
  }

  data class Copied(val channel: Channel, val tool: InstalledTool) : ChannelEvent

  data class Preinstalled(
    val channel: Channel,
    val tool: InstalledTool,
    val changeOptions: ChangeOptions
  ) : ChannelEvent

  data class Installed(val toolInstance: ToolInstance) : ChannelEvent {
    // The tool instance is left out of the string form
    override fun toString(): String = "${this::class.simpleName}()"
  }

  data object Detected : ChannelEvent

  data object VerificationSuccessful : ChannelEvent

  data class PatchingSuccessful(val directory: Path) : ChannelEvent

  data object PatchingFailed : ChannelEvent

  data class Unpacked(val directory: Path) : ChannelEvent

  data object Uninstalled : ChannelEvent

  data class ToolInstanceChanged(val toolInstance: ToolInstance) : ChannelEvent {
    // The tool instance is left out of the string form
    override fun toString(): String = "${this::class.simpleName}()"
  }

  data class Completed(val channel: Channel, val tool: InstalledTool) : ChannelEvent {
    // Channel and tool are left out of the string form
    override fun toString(): String = "${this::class.simpleName}()"
  }

  data object Recovery : ChannelEvent

  data object DirectoryMissing : ChannelEvent

  data class Refreshed(val toolInstance: ToolInstance, val changeOptions: ChangeOptions) : ChannelEvent {
    // The tool instance is left out of the string form
    override fun toString(): String = "${this::class.simpleName}(changeOptions=$changeOptions)"
  }

  /**
   * stage is nullable, so a resumed installation may carry neither enum value.
   */
  data class ResumeInstallation(
    val channel: Channel,
    val unpackedDirectory: Path,
    val build: ToolBuild,
    val stage: Stage?,
  ) : ChannelEvent {
    enum class Stage { BackupFinished, MoveFinished }
  }

  data class UpdatePostponed(val failedUpdate: FailedUpdate) : ChannelEvent

  data object WaitForUserAction : ChannelEvent

  data object Abandon : ChannelEvent

  /**
   * error has a default, so Failed() can be built without supplying a message.
   */
  data class Failed(val error: LocalizableString = notr("")) : ChannelEvent

  data object VerificationFailed : ChannelEvent

  data class InstallFailed(val reason: FailedUpdate.Reason.Failed) : ChannelEvent

  data class UninstallFailed(val reason: UninstallResult) : ChannelEvent

  /**
   * The generated equals compares update as a function object, so two separately created lambdas
   * make unequal events even when they have the same body.
   */
  data class ToolInstanceChangeRequired(
    val update: (ToolInstance) -> ToolInstance,
  ) : MultiQueueable

  /**
   * Carries a transform from one Channel to another, with the same equality behaviour as
   * ToolInstanceChangeRequired.
   */
  data class ChannelSettingsChangeRequired(
    val update: (Channel) -> Channel
  ) : MultiQueueable

  data class ContinueConfiguring(
    val updatedToolInstance: ToolInstance,
    val pendingConfigurators: ChannelState.Configuring.Configurators.Pending,
  ) : ChannelEvent

  data class RestartStateChanged(
    val state: ChannelState.SupportRestart.State,
    val reason: UninstallResult
  ) : ChannelEvent
}
