/*
 * Converts tool-channel model objects into ToolDescription view types. Change options become
 * available builds, an enterprise notification is flagged fatal once its deadline has passed, and
 * each ChannelState becomes a description state with a localized label. toDescriptionState calls
 * localizableName in every branch, so both functions must agree on the set of ChannelState
 * subtypes.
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

import kotlin.time.Clock

/**
 * failedUpdate is taken from the pending update, so it is null whenever update is null, even if
 * another update was skipped or downgraded.
 */
fun ChangeOptions.toChangeOptionsDescription() = ToolDescription.ChangeOptionsDescription(
  update = update?.toAvailableToolBuild(),
  skippedUpdate = skippedUpdate?.toAvailableToolBuild(),
  downgradeUpdate = downgrade?.toAvailableToolBuild(),
  toolRollback = status,
  failedUpdate = update?.previousFailedUpdate,
)

fun ToolUpdate.toAvailableToolBuild() = AvailableToolBuild.of(build)

/**
 * isFatal is computed once from clock.now() at call time and is not refreshed later. A deadline
 * equal to now already counts as fatal. A missing notification gives an Enterprise with a null
 * notification.
 */
fun EnterpriseToolExtension.toEnterprise(clock: Clock) = ToolDescription.Enterprise(
  notification = notification?.let { notification ->
    ToolDescription.Enterprise.Notification(
      isFatal = notification.deadline <= clock.now(),
      deadline = notification.deadline,
      message = notification.description,
    )
  }
)

/**
 * Branches are tested top to bottom, so a state matching several checks takes the first one;
 * Terminal wins over everything else. Any state matched by no earlier branch falls through to
 * Updating.
 */
fun ChannelState.toDescriptionState(): ToolDescription.State = if (this is ChannelState.Terminal) {
  ToolDescription.State.Terminal(
    name = localizableName(),
    isInstalled = false,
    canRetry = false,
    errorMessage = (this as? ChannelState.InstallationUnsuccessful)?.reason,
  )
} else if (this is ChannelState.Uninstalling) {
  ToolDescription.State.Uninstalling(
    name = localizableName(),
    isInstalled = true,
    canRetry = false,
  )
} else if (
  this is ChannelState.UpdatePending
  || this is ChannelState.RefreshingPendingToolUpdate
  || this is ChannelState.PendingInstantUpdate
) {
  // Each of the three states accepted above must implement both PendingToolUpdate and
  // SupportRestart, because these casts are unchecked and would throw ClassCastException
  // otherwise.
  ToolDescription.State.UpdatePending(
    name = localizableName(),
    isInstalled = true,
    canRetry = false,
    reason = (this as ChannelState.PendingToolUpdate).reason,
    restartState = (this as ChannelState.SupportRestart).restartState,
    newVersion = (this as ChannelState.PendingToolUpdate).build.version.name,
  )
} else if (
  this is ChannelState.Idle
  || this is ChannelState.SelfUpdatePending
  || this is ChannelState.RefreshingPendingSelfUpdate
) {
  // The two self-update states are shown as Idle here, even though localizableName labels
  // SelfUpdatePending as an update that is ready.
  ToolDescription.State.Idle(
    name = localizableName(),
    isInstalled = true,
    canRetry = false,
  )
} else if (this is ChannelState.Refreshing) {
  ToolDescription.State.Refreshing(
    name = localizableName(),
    isInstalled = true,
    canRetry = false,
  )
} else if (this is ChannelState.ConfigurationPending) {
  // restartState is read through the smart cast from the ConfigurationPending check.
  ToolDescription.State.ConfigurationPending(
    name = localizableName(),
    isInstalled = true,
    canRetry = false,
    restartState = restartState,
  )
} else {
  // Fallback for every in-progress state. Retry is offered only for an installed tool whose state
  // is neither Installing nor Recovering. progress stays null unless the state is Measurable, and
  // reconfiguratorName is set only while applying a configurator.
  ToolDescription.State.Updating(
    name = localizableName(),
    isInstalled = this.tool is InstalledTool,
    canCancel = this is ChannelState.Cancelable,
    canRetry = this.tool is InstalledTool && this !is ChannelState.Installing && this !is ChannelState.Recovering,
    reconfiguratorName = (this as? ChannelState.ApplyingConfigurator)?.configurator?.displayName,
    progress = (this as? ChannelState.Measurable)?.progress
  )
}

/**
 * The when has no else branch, so adding a ChannelState subtype will not compile until it gets a
 * label here. Configuring prefers the display name of its pending configurators and falls back to
 * the generic label only when that name is null.
 */
fun ChannelState.localizableName(): LocalizableString = when (this) {
  is ChannelState.Initial -> trl("")
  is ChannelState.Downloading -> trl("Downloading…")
  is ChannelState.PatchDownloading -> trl("Downloading…")
  is ChannelState.CheckingForUpdates -> trl("Downloading…")
  is ChannelState.Idle -> trl("")
  is ChannelState.Refreshing -> trl("")
  is ChannelState.InstallationUnsuccessful -> trl("")
  is ChannelState.Installing -> trl("Installing…")
  is ChannelState.PerformingInstantUpdate -> trl("Installing…")
  is ChannelState.SelfUpdate -> trl("Restarting…")
  is ChannelState.Configuring -> pendingConfigurators.displayName?.value
    ?: trl("Configuring…")
  is ChannelState.ConfiguringForInstantUpdate -> trl("Configuring…")
  is ChannelState.PreparingForInstantUpdate -> trl("Configuring…")
  is ChannelState.PatchVerifying -> trl("Verifying…")
  is ChannelState.Patching -> trl("Applying patches…")
  is ChannelState.Uninstalled -> trl("")
  is ChannelState.Uninstalling -> trl("Uninstalling…")
  is ChannelState.Unpacking -> trl("Unpacking…")
  is ChannelState.UpdatePending -> trl("Update ready")
  is ChannelState.SelfUpdatePending -> trl("Update ready")
  is ChannelState.PendingInstantUpdate -> trl("Update ready")
  is ChannelState.CancellingPendingUpdate -> trl("Cancelling…")
  is ChannelState.CancelingInstantUpdate -> trl("Cancelling…")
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
