/*
 * Turns tool-channel model objects into ToolDescription view values: change options become a
 * description of the offered, skipped and downgrade builds, an update becomes an
 * AvailableToolBuild with its download size, an enterprise notification becomes an expiry-aware
 * Enterprise entry, and a channel state becomes a UI state with a localized label. Every state
 * built by toDescriptionState takes its label from localizableName. The functions keep no shared
 * state, and only toEnterprise reads the time, through the Clock it is given.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.downloadSize
import kotlin.time.Clock
import kotlinx.datetime.toDeprecatedInstant

/**
 * A missing update, skipped update or downgrade stays null. The channel's failed update is kept only
 * when it names the offered update's build, so it is null when there is no update.
 */
fun ChangeOptions.toChangeOptionsDescription(failedUpdate: FailedUpdate?): ToolDescription.ChangeOptionsDescription {
    // The arguments are positional, so their order must follow the constructor's parameters. The
    // failed update is compared by its build number against the id of the offered build.
    return ToolDescription.ChangeOptionsDescription(
        update?.build,
        skippedUpdate?.build,
        downgrade?.build,
        status,
        failedUpdate?.takeIf { it.buildNumber == update?.build?.build?.id }
    )
}

/**
 * copy replaces only the download size and keeps the rest of what AvailableToolBuild.of derived
 * from the build. The size comes from the imported downloadSize extension on the update.
 */
fun ToolUpdate.toAvailableToolBuild(): AvailableToolBuild = AvailableToolBuild.of(build).copy(downloadSize = downloadSize)


/**
 * A notification is expired once its deadline is at or before now, so a deadline equal to now
 * already counts. Without a notification there is no Enterprise.
 */
fun EnterpriseToolExtension.toEnterprise(clock: Clock) = notification?.let {
    // The comparison uses the kotlin.time instant, and only the stored deadline is converted to
    // the kotlinx.datetime type.
    ToolDescription.Enterprise(
        isExpired = it.deadline <= clock.now(),
        deadline = it.deadline.toDeprecatedInstant(),
        description = it.description
    )
}

/**
 * Branches are tried in order, so a Terminal state such as InstallationUnsuccessful is caught
 * first and keeps its reason. The pending-update branch casts without checking, so both of its
 * state types must implement PendingToolUpdate and SupportRestart, or a ClassCastException
 * follows. Every other state falls to the Updating branch. For example, Downloading on an
 * InstalledTool sets the fourth flag to true, while Installing or Recovering sets it to false.
 */
fun ChannelState.toDescriptionState(): ToolDescription.State = when (this) {
    is ChannelState.Terminal -> ToolDescription.State.Terminal(
        localizableName(),
        false,
        false,
        (this as? ChannelState.InstallationUnsuccessful)?.reason
    )

    is ChannelState.Uninstalling -> ToolDescription.State.Uninstalling(localizableName(), true, false)
    is ChannelState.UpdatePending, is ChannelState.RefreshingPendingToolUpdate -> ToolDescription.State.UpdatePending(
        localizableName(),
        true,
        false,
        (this as ChannelState.PendingToolUpdate).reason,
        (this as ChannelState.SupportRestart).restartState,
        (this as ChannelState.PendingToolUpdate).build.version.name,
    )
    is ChannelState.Idle,
    is ChannelState.StagedUpdate,
    is ChannelState.SelfUpdatePending,
    is ChannelState.RefreshingPendingSelfUpdate,
        -> ToolDescription.State.Idle(localizableName(), true, false)

    is ChannelState.Refreshing -> ToolDescription.State.Refreshing(localizableName(), true, false)
    is ChannelState.ConfigurationPending -> ToolDescription.State.ConfigurationPending(
        localizableName(),
        true,
        false,
        restartState
    )

    else -> ToolDescription.State.Updating(
        localizableName(),
        this.tool is InstalledTool,
        this is ChannelState.Cancelable,
        this.tool is InstalledTool && this !is ChannelState.Installing && this !is ChannelState.Recovering,
        (this as? ChannelState.ApplyingConfigurator)?.configurator?.displayName,
        (this as? ChannelState.Measurable)?.progress,
        (this as? ChannelState.UpdateFailed)?.reason
    )
}

fun ChannelState.localizableName(): LocalizableString {
    // The when has no else branch, so the compiler requires a label for every ChannelState type.
    // Configuring prefers the display name of its pending configurators over the generic text.
    // UpdateFailed with a Cancelled reason reads as cancelling, not as a failure.
    return when (val state = this) {
        is ChannelState.Initial -> trl("")
        is ChannelState.Downloading,
        is ChannelState.PatchDownloading,
        is ChannelState.CheckingForUpdates,
            -> trl("Downloading\u2026")

        is ChannelState.Idle -> trl("")
        is ChannelState.Refreshing -> trl("")
        is ChannelState.InstallationUnsuccessful -> trl("")
        is ChannelState.Installing, is ChannelState.InstallingExternally -> trl("Installing\u2026")
        is ChannelState.SelfUpdate -> trl("Restarting\u2026")
        is ChannelState.Configuring -> state.pendingConfigurators.displayName?.value ?: trl("Configuring\u2026")
        is ChannelState.PatchVerifying -> trl("Verifying\u2026")
        is ChannelState.Patching -> trl("Applying patches\u2026")
        is ChannelState.Uninstalled -> trl("")
        is ChannelState.Uninstalling -> trl("Uninstalling\u2026")
        is ChannelState.Unpacking -> trl("Unpacking\u2026")
        is ChannelState.StagedUpdate,
        is ChannelState.UpdatePending,
        is ChannelState.SelfUpdatePending,
            -> trl("Update ready")

        is ChannelState.CancellingPendingUpdate,
        is ChannelState.ReplacingStagedUpdate,
        is ChannelState.DiscardingStagedUpdate,
            -> trl("Cancelling\u2026")

        is ChannelState.RefreshingPendingUpdate -> trl("")
        is ChannelState.Verifying -> trl("Verifying\u2026")
        is ChannelState.BackupVerifying -> trl("Verifying\u2026")
        is ChannelState.ApplyingConfigurator -> trl("")
        is ChannelState.ResettingSettings -> trl("Resetting\u2026")
        is ChannelState.ConfigurationPending -> trl("Restart to apply new settings\u2026")

        is ChannelState.UpdateFailed -> when (state.reason) {
            is FailedUpdate.Reason.Cancelled -> trl("Cancelling\u2026")
            is FailedUpdate.Reason.Failed -> trl("Update failed\u2026")
        }

        is ChannelState.Preinstalling -> trl("")
        is ChannelState.Recovering -> trl("Recovering\u2026")
        is ChannelState.Abandoned -> trl("")
    }
}
