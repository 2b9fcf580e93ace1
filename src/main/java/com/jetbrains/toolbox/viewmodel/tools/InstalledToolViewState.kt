package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.trll
import com.jetbrains.toolbox.i18n.trn
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.interop.RunAsMode.RunAsAdministrator
import com.jetbrains.toolbox.interop.RunAsMode.RunAsUser
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.RevisionInfo
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import kotlin.time.Duration
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import okio.Path

/**
 * Represents all data that should be visually available for stand alone tools.
 *
 * @property toolId the value that uniquely identifies this tool for the state module
 * @property channelId the value that identifies the update channel that the current tool version is downloaded from
 * @property name the human readable name of the tool
 * @property vendor the vendor/creator of this tool
 * @property version the current version of the tool that is installed
 * @property hasWhatsNew if the What's New option should be visible
 * @property skippedUpdateItem if the user chooses to skip the offered version
 * @property icon the icon of this tool
 * @property canBeUpdated if true, an update button will be visible on this tool card
 * @property canUpdateBeSkipped if true, ignoring an update will be possible through the tool menu
 * @property updateItem if non-null, the new update item offering will be visible on this tool card
 * @property isIdle true if this item should uses the normal (not greyed out) look
 * @property isInstalled if false, the UI for a not installed tool should be shown
 * @property isEnabled true shows the uninstall and other tooltips, false hides them
 * @property hasSetupWizard true if this tool can show a setup wizard
 * @property isRunning true if there is an instance running
 * @property isUnmanaged true if this tool is not going to appear in the main tree at startup
 * @property runAsModes the run as behaviour of the tool
 * @property runInSplitMode true if the tool should be run in split mode as default
 * @property childTools the child tool entries that the user can use to launch
 * @property otherVersionsAreAvailable true if the "other versions" option should be shown in the tool menu
 * @property isUninstallationAllowed if false, the uninstall/cancel uninstall option won't be visible in the tool menu
 * @property settingsAvailable true if settings can be accessed for this tool
 * @property canRun true if the tool can be run
 * @property licenseInfo license information about the tool
 * @property supportsUpdates true if the tool supports updates, false otherwise
 * @property supportsLogs true if the tool supports logs, false otherwise
 * @property vendorInstalled true if there is a vendor installation that is compatible with this channel that Toolbox has picked up
 * @property reasonForRestart why the tool would need a restart
 * @property needsEnterpriseConfiguration true if the user hasn't logged in yet and enterprise configuration needs to be applied
 * @property isBeingConfiguredByEnterprise true if a user has logged in and changed state while we were applying the enterprise configuration
 */
data class InstalledToolViewState(
  val toolId: ToolId,
  val channelId: ChannelId,
  val name: String,
  val version: String,
  val build: BuildNumber,
  val vendor: String?,
  val icon: Image?,
  val canBeUpdated: Boolean,
  val canUpdateBeSkipped: Boolean,
  val updateItem: UpdateItem?,
  val skippedUpdateItem: UpdateItem?,
  val downgradeItem: UpdateItem?,
  val description: ToolDescriptionViewState,
  val isIdle: Boolean,
  val isInstalled: Boolean,
  val isEnabled: Boolean,
  val hasWhatsNew: Boolean,
  val hasSetupWizard: Boolean,
  val toolStatus: ToolStatus,
  val isRunning: Boolean,
  val isUnmanaged: Boolean,
  val runAsModes: RunAsModes,
  val runInSplitMode: Boolean?,
  val childTools: List<ChildTool>,
  val otherVersionsAreAvailable: Boolean,
  val isUninstallationAllowed: Boolean,
  val settingsAvailable: Boolean,
  val canRun: Boolean,
  val licenseInfo: LicenseInfo?,
  private val supportsUpdates: Boolean,
  val supportsLogs: Boolean,
  val vendorInstalled: Boolean,
  val reasonForRestart: ReasonForRestart?,
  val needsEnterpriseConfiguration: Boolean,
  val isBeingConfiguredByEnterprise: Boolean,
) {
  data class Notice(val level: Level, val message: LocalizableString, val tooltip: LocalizableString) {
    enum class Level {
      Warning, Error
    }
  }

  /**
   * Reasons that apply while the tool is running carry a tooltip. The other reasons carry a button
   * title instead.
   */
  sealed interface ReasonForRestart {
    sealed interface ToolIsRunning : ReasonForRestart {
      val tooltipMessage: LocalizableString
    }

    data class UpdateReady(val version: String) : ToolIsRunning {
      override val tooltipMessage: LocalizableString = trl(
        "Update is ready. Restart to switch to new version {{version}}",
        "version" to version
      )
    }

    data object ConfigurationUpdate : ToolIsRunning {
      override val tooltipMessage: LocalizableString = trl("Restart to apply new settings")
    }

    data object ForceConfigurationUpdate : ToolIsRunning {
      override val tooltipMessage: LocalizableString = trl("Force restart to apply new settings")
    }

    sealed interface OtherIssues : ReasonForRestart {
      val buttonTitle: LocalizableString
    }

    data object ContinueUpdate : OtherIssues {
      override val buttonTitle: LocalizableString = trl("Continue update…")
    }
  }

  /**
   * @property whatsNew what's new in the release
   * @property distributionId unique distribution ID for this platform and the update's version
   * @property status the status of the update
   * @property failureReasonTooltip tooltip message explaining the failure reason or null if no failure
   * @property isReadyToApply is true if the user can trigger immediately the
   *   installation given the current status of the update, or false if some issues
   *   need the user's intervention
   * @property buttonTooltip the tooltip for the button
   */
  data class UpdateItem(
    val displayName: String,
    val releaseDate: LocalDateTime?,
    val whatsNew: WhatsNew?,
    val distributionId: DistributionId,
    val status: ChangeOptions.Status,
    val failureReasonTooltip: FailureReasonTooltip?,
    val downloadSize: Long?,
  ) {
    /**
     * Static holds a fixed message. Dynamic builds its message from the current instant, for texts
     * that change over time.
     */
    sealed interface FailureReasonTooltip {
      data class Static(val message: LocalizableString) : FailureReasonTooltip

      data class Dynamic(val getMessage: (Instant) -> LocalizableString) : FailureReasonTooltip
    }

    /**
     * These three statuses must match the ones that show the plain display name in buttonTooltip.
     * A status added to ChangeOptions.Status is not ready here until it is listed.
     */
    val isReadyToApply = status == ChangeOptions.Status.Ok
      || status == ChangeOptions.Status.Postponed
      || status == ChangeOptions.Status.DirectoryWritabilityUnverified

    /**
     * The when has no else, so it must cover every ChangeOptions.Status. Adding a status fails to
     * compile until it is handled here.
     */
    val buttonTooltip: LocalizableString
      get() = when (status) {
        ChangeOptions.Status.Ok,
        ChangeOptions.Status.Postponed,
        ChangeOptions.Status.DirectoryWritabilityUnverified -> notr(displayName)

        ChangeOptions.Status.DirectoryIsNotWritable -> trl(
          "The installation path is not writable. Check the tool settings for details."
        )
      }

    companion object {
      /**
       * @param status the status of the update (depending on the writability of the install folder
       * and updater dir etc)
       * @param failedUpdate information about whether the update has failed
       * @return the needed model
       */
      fun from(
        toolBuild: AvailableToolBuild,
        status: ChangeOptions.Status,
        failedUpdate: FailedUpdate?,
      ): UpdateItem {
        return UpdateItem(
          displayName = toolBuild.displayName,
          releaseDate = toolBuild.released,
          whatsNew = toolBuild.whatsNew,
          distributionId = with(toolBuild) { DistributionId(toolBuild.toolId, versionName, buildNumber) },
          status = status,
          failureReasonTooltip = failedUpdate?.let(::failureReasonTooltip),
          downloadSize = toolBuild.downloadSize
        )
      }

      /**
       * Returns null when the description offers no update. No failed update is passed, so the
       * result never has a failure tooltip.
       */
      fun from(toolBuild: ToolBuild, status: ChangeOptions.Status, failedUpdate: FailedUpdate?): UpdateItem =
        from(AvailableToolBuild.of(toolBuild), status, failedUpdate)

      fun from(toolDescription: ToolDescription): UpdateItem? =
        toolDescription.changeOptions.update?.let { from(AvailableToolBuild.of(it), toolDescription.changeOptions.status, null) }

      private fun failureReasonTooltip(failedUpdate: FailedUpdate): FailureReasonTooltip {
        // Destructuring is positional. The first component is dropped, and the second and third
        // must stay the postpone instant and the reason, in that order.
        val (_, shouldPostponeUntil, reason) = failedUpdate
        return when (reason) {
          is FailedUpdate.Reason.Cancelled -> FailureReasonTooltip.Static(
            message = trl("The autoupdate has been canceled.")
          )

          is FailedUpdate.Reason.Failed -> {
            // Without a postpone time there is nothing to count down to, so a fixed message is
            // used instead.
            if (shouldPostponeUntil == null) {
              FailureReasonTooltip.Static(
                trll(
                  "Autoupdate failed. {{A short sentence explaining the reason}}.",
                  "A short sentence explaining the reason" to (reason.explanation ?: notr(""))
                )
              )
            } else {
              // The text is rebuilt for each `now` passed in, so the countdown stays current
              // without rebuilding the UpdateItem. The plural form is chosen from the same
              // truncated minute count that is shown.
              FailureReasonTooltip.Dynamic { now ->
                val count = minutesRemaining(shouldPostponeUntil, now)
                trll(
                  "Autoupdate failed. {{shortReasonText}}. {{countDownText}}…",
                  "shortReasonText" to (reason.explanation ?: notr("")),
                  "countDownText" to trn(
                    "Retrying in {{count}} minute",
                    "Retrying in {{count}} minutes",
                    count.toInt(),
                    "count" to count.toString()
                  )
                )
              }
            }
          }
        }
      }

      /**
       * Clamps to zero so a postpone time already in the past shows 0 rather than a negative
       * count. inWholeMinutes truncates: 5 min 30 s left gives 5, and 59 s left gives 0.
       */
      private fun minutesRemaining(shouldPostponeUntil: Instant, now: Instant) =
        maxOf(shouldPostponeUntil - now, Duration.ZERO).inWholeMinutes
    }
  }

  data class ChildTool(
    val childToolId: Any,
    val title: String,
    val icon: Image?,
    val isEnabled: Boolean,
    val executable: Path,
    val arguments: List<String>,
    val runAsMode: RunAsMode
  )

  /**
   * fromMenu is the alternative mode offered from the menu. It is null when only the default mode
   * is allowed.
   */
  enum class RunAsModes(val default: RunAsMode, val fromMenu: RunAsMode?) {
    UserOnly(RunAsUser, null),
    UserByDefault(RunAsUser, RunAsAdministrator),
    AdminByDefault(RunAsAdministrator, RunAsUser)
  }

  /**
   * Only Missing reports isMissing as true. NotNeeded and Installed both count as nothing missing.
   */
  enum class LocalCounterpartStatus(val isMissing: Boolean) {
    NotNeeded(false),
    Missing(true),
    Installed(false)
  }

  /**
   * @param version
   * The version to display to the user.
   */
  data class ToolVersionViewState(val version: String, val build: BuildNumber, val releaseDate: LocalDateTime?)

  /**
   * @param version
   * The version to display to the user.
   */
  data class ToolUpdateVersionViewState(val version: String, val build: BuildNumber, val releaseDate: LocalDateTime?, val whatsNew: WhatsNewInToolViewState?)

  /**
   * revisionInfo defaults to absent and buildKnown defaults to true, so callers that omit them get
   * a known build with no revision.
   */
  data class ToolDescriptionViewState(val status: ToolStatusViewState?,
                                 val version: ToolVersionViewState,
                                 val updateVersion: ToolUpdateVersionViewState?,
                                 val showBuild: Boolean,
                                 val versionNote: String?,
                                 val notice: Notice?,
                                 val localCounterpartStatus: LocalCounterpartStatus,
                                 val revisionInfo: RevisionInfo? = null,
                                 val buildKnown: Boolean = true)

  /**
   * @param title
   *    The title to be displayed in an installation request in progress.
   * @param progress
   *    The kind of progress indication to display.
   */
  data class ToolStatusViewState(val title: LocalizableString, val progress: ProgressIndication, val isCancellable: Boolean, val accessibleTitle: LocalizableString? = null, val delay: Duration? = null) {
    /**
     * None shows no progress, and Measured reports progress through its view model.
     */
    sealed interface ProgressIndication {
      data object None : ProgressIndication

      data object IconBadge : ProgressIndication

      data object Indeterminate : ProgressIndication

      data class Measured(val progress: ActionProgressViewModel) : ProgressIndication
    }
  }

  /**
   * @property toolId the identification of the tool being updated.
   * @property toolName the name of the tool that will be updated.
   * @property channelId the identification of the channel to which [toolId] belongs.
   * @property update [UpdateItem] corresponding to the tool being updated.
   */
  data class WhatsNewInToolViewState(
    val toolId: ToolId,
    val toolName: String,
    val channelId: ChannelId,
    val version: String,
    val build: BuildNumber,
    val update: UpdateItem?
  )

  /**
   * Branches are checked in order. An available update takes precedence, and the vendor is only
   * named when it is non-null, so the text never holds an empty vendor.
   */
  val accessibleContent: LocalizableString
    get() = when {
      updateItem != null && vendor != null -> trl(
        "{{toolName}} {{version}} by {{vendorName}}: update is available",
        "toolName" to name,
        "vendorName" to vendor,
        "version" to version.accessibleVersion(),
      )

      updateItem != null -> trl(
        "{{toolName}} {{version}}: update is available",
        "toolName" to name,
        "version" to version.accessibleVersion(),
      )

      vendor != null -> trl(
        "{{toolName}} {{version}} by {{vendorName}}",
        "toolName" to name,
        "vendorName" to vendor,
        "version" to version.accessibleVersion(),
      )

      else -> notr("$name ${version.accessibleVersion()}")
    }
}
