/*
 * Converts tool-channel model objects into ToolDescription view types. Change options and updates
 * become AvailableToolBuild entries, and an enterprise extension becomes a notification checked
 * against a Clock. Each ChannelState becomes a ToolDescription.State with flags, per-state extras
 * and a label from localizableName. Every branch of toDescriptionState calls localizableName, and
 * localizableName's exhaustive when has no else, so any new ChannelState subtype needs a label
 * there before this compiles.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ToolUpdate

import kotlinx.datetime.Clock

/**
 * Each optional part is converted only when present, so an absent update, skipped update or
 * downgrade stays null; the previous failed update is read from the update, so it is also null
 * whenever no update is offered.
 */
internal fun ChangeOptions.toChangeOptionsDescription(): ToolDescription.ChangeOptionsDescription =
  ToolDescription.ChangeOptionsDescription(
    update?.toAvailableToolBuild(),
    skippedUpdate?.toAvailableToolBuild(),
    downgrade?.toAvailableToolBuild(),
    status,
    update?.previousFailedUpdate
  )

/**
 * Only the build of the update is used to make the AvailableToolBuild.
 */
internal fun ToolUpdate.toAvailableToolBuild(): com.jetbrains.toolbox.tools.model.AvailableToolBuild = AvailableToolBuild.of(build)

/**
 * Without a notification the Enterprise description carries null.
 */
internal fun EnterpriseToolExtension.toEnterprise(clock: Clock) =
  ToolDescription.Enterprise(notification = notification?.let {
    // The deadline counts as reached once it is at or before the current clock time, so a deadline
    // exactly equal to now is already flagged.
    ToolDescription.Enterprise.Notification(it.deadline <= clock.now(),
                                            it.deadline,
                                            it.description)
  })

/**
 * Branches are tried in order, so a state that is also Terminal maps to Terminal first; there the
 * reason is filled only for InstallationUnsuccessful. The three pending-update states are cast
 * unconditionally, so each must implement both PendingToolUpdate and SupportRestart, or the cast
 * throws.
 */
internal fun ChannelState.toDescriptionState(): ToolDescription.State = when (this) {
  is ChannelState.Terminal -> ToolDescription.State.Terminal(localizableName(),
                                                             false, false,
                                                             (this as? ChannelState.InstallationUnsuccessful)?.reason)
  is ChannelState.Uninstalling -> ToolDescription.State.Uninstalling(localizableName(), true, false)

  is ChannelState.UpdatePending,
  is ChannelState.RefreshingPendingToolUpdate,
  is ChannelState.PendingInstantUpdate,
    -> ToolDescription.State.UpdatePending(localizableName(),
                                           true, false,
                                           (this as ChannelState.PendingToolUpdate).reason,
                                           (this as ChannelState.SupportRestart).restartState,
                                           (this as ChannelState.PendingToolUpdate).build.version.name)

  is ChannelState.Idle,
  is ChannelState.SelfUpdatePending,
  is ChannelState.RefreshingPendingSelfUpdate,

    -> ToolDescription.State.Idle(localizableName(), true, false)

  is ChannelState.Refreshing -> ToolDescription.State.Refreshing(localizableName(), true, false)
  is ChannelState.ConfigurationPending -> ToolDescription.State.ConfigurationPending(localizableName(),
                                                                                     true, false,
                                                                                     (this as ChannelState.ConfigurationPending).restartState)
  else -> {
    // Fallback for every remaining state. The first flag is true only for an installed tool, and
    // the second only for a Cancelable state. The third is true only for an installed tool that is
    // neither Installing nor Recovering. The configurator name is null unless the state is
    // ApplyingConfigurator, and progress is null unless it is Measurable.
    ToolDescription.State.Updating(localizableName(),
                                   (tool is InstalledTool),
                                   (this is ChannelState.Cancelable), (tool is InstalledTool && this !is ChannelState.Installing && this !is ChannelState.Recovering),
                                   (this as? ChannelState.ApplyingConfigurator)?.configurator?.displayName,
                                   (this as? ChannelState.Measurable)?.progress)
  }
}

/**
 * The when has no else, so it must cover every ChannelState subtype to compile; several states
 * share one label, so, for example, CheckingForUpdates is shown with the same label as
 * Downloading.
 */
internal fun ChannelState.localizableName(): LocalizableString =
  when (this) {
    is ChannelState.Initial -> trl("")

    //Downloading, CheckingForUpdates and PatchDownloading all share the same state label
    is ChannelState.Downloading,
    is ChannelState.PatchDownloading,
    is ChannelState.CheckingForUpdates,
      -> trl("Downloading…")

    is ChannelState.Idle -> trl("")
    is ChannelState.Refreshing -> trl("")

    is ChannelState.InstallationUnsuccessful -> trl("")

    //Installing, PerformingInstantUpdate shares the same state label
    is ChannelState.Installing,
    is ChannelState.PerformingInstantUpdate,
      -> trl("Installing…")

    is ChannelState.SelfUpdate -> trl("Restarting…")

    is ChannelState.Configuring,
    is ChannelState.ConfiguringForInstantUpdate,
    is ChannelState.PreparingForInstantUpdate,
      -> trl("Configuring…")

    is ChannelState.PatchVerifying -> trl("Verifying…")
    is ChannelState.Patching -> trl("Applying patches…")
    is ChannelState.Uninstalled -> trl("")
    is ChannelState.Uninstalling -> trl("Uninstalling…")
    is ChannelState.Unpacking -> trl("Unpacking…")

    is ChannelState.UpdatePending,
    is ChannelState.SelfUpdatePending,
    is ChannelState.PendingInstantUpdate,
    -> trl("Update ready")

    is ChannelState.CancellingPendingUpdate,
    is ChannelState.CancelingInstantUpdate,
      -> trl("Cancelling…")

    is ChannelState.RefreshingPendingUpdate -> trl("")
    is ChannelState.Verifying -> trl("Verifying…")
    is ChannelState.BackupVerifying -> trl("Verifying…")
    is ChannelState.ApplyingConfigurator -> trl("")
    is ChannelState.ResettingSettings -> trl("Resetting…")
    is ChannelState.ConfigurationPending -> trl("Restart to apply new settings…")
    is ChannelState.UpdateFailed -> trl("Update failed…")
    is ChannelState.Preinstalling -> trl("")
    is ChannelState.Recovering -> trl("Recovering…")
    is ChannelState.CheckingInstantUpdateEligibility -> trl("")
    is ChannelState.Abandoned -> trl("")
  }
