/*
 * Turns a tool's channel state, change options and enterprise extension into the description
 * models of ToolDescription. toDescriptionState picks the State subtype by the kind of
 * ChannelState and calls localizableName for its label, while the other two functions copy the
 * fields they need and leave absent parts as null.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ToolDescription.State

import kotlinx.datetime.Clock

/**
 * Each build is read through a null-safe call, so an absent update, skipped update or downgrade
 * becomes a null field; previousFailedUpdate also comes from update, so it is null whenever update
 * is.
 */
fun ChangeOptions.toChangeOptionsDescription() =
    ToolDescription.Companion.ChangeOptionsDescription(
        update?.build,
        skippedUpdate?.build,
        downgrade?.build,
        status,
        update?.previousFailedUpdate
    )

/**
 * The whole result is null when there is no notification; otherwise the first argument is true
 * once the deadline is at or before clock.now(), so a deadline exactly equal to now already gives
 * true.
 */
fun EnterpriseToolExtension.toEnterprise(clock: Clock) =
    notification?.let { ToolDescription.Companion.Enterprise(it.deadline <= clock.now(), it.deadline, it.description) }

/**
 * Branches are tried in order, and every state not matched above falls into Updating. Among the
 * explicit branches only Terminal sets showShouldBeReportedMessage to false and only
 * ConfigurationPending sets showChangelog to true.
 */
fun ChannelState.toDescriptionState(): State = when (this) {
    is ChannelState.Terminal ->
        State.Terminal(localizableName(), showShouldBeReportedMessage = false, showChangelog = false, additionalInfo = (this as? ChannelState.InstallationUnsuccessful)?.reason)
    is ChannelState.Uninstalling ->
        State.Uninstalling(localizableName(), showShouldBeReportedMessage = true, showChangelog = false)
    is ChannelState.UpdatePending,
    is ChannelState.RefreshingPendingUpdate ->
        State.UpdatePending(
            localizableName(), showShouldBeReportedMessage = true, showChangelog = false,
            when (this) {
                is ChannelState.UpdatePending -> toLocalizableString(reason, tool.toolName)
                is ChannelState.RefreshingPendingUpdate -> toLocalizableString(reason, tool.toolName)
                else -> error("Unreachable")
            }
        )
    is ChannelState.Idle ->
        State.Idle(localizableName(), showShouldBeReportedMessage = true, showChangelog = false)
    is ChannelState.Refreshing ->
        State.Refreshing(localizableName(), showShouldBeReportedMessage = true, showChangelog = false)
    is ChannelState.ConfigurationPending ->
        State.ConfigurationPending(localizableName(), showShouldBeReportedMessage = true, showChangelog = true)
    else -> State.Updating(
        localizableName(),
        tool is InstalledTool,
        cancelable = this is ChannelState.Cancelable,
        additionalInfo = (this as? ChannelState.ApplyingConfigurator)?.configurator?.displayName,
        progress = (this as? ChannelState.Measurable)?.progress
    )
}

/**
 * Several states share one label, for example Downloading and PatchDownloading, or Verifying,
 * PatchVerifying and BackupVerifying.
 */
fun ChannelState.localizableName(): LocalizableString = when (this) {
    is ChannelState.Initial -> trl("")
    is ChannelState.Downloading -> trl("Downloading\u2026")
    is ChannelState.Idle -> trl("")
    is ChannelState.Refreshing -> trl("")
    is ChannelState.InstallationUnsuccessful -> trl("")
    is ChannelState.Installing -> trl("Installing\u2026")
    is ChannelState.SelfUpdate -> trl("Restarting\u2026")
    is ChannelState.Configuring -> trl("Configuring\u2026")
    is ChannelState.PatchDownloading -> trl("Downloading\u2026")
    is ChannelState.PatchVerifying -> trl("Verifying\u2026")
    is ChannelState.Patching -> trl("Applying patches\u2026")
    is ChannelState.Uninstalled -> trl("")
    is ChannelState.Uninstalling -> trl("Uninstalling\u2026")
    is ChannelState.Unpacking -> trl("Unpacking\u2026")
    is ChannelState.UpdatePending -> trl("Update ready")
    is ChannelState.CancellingPendingUpdate -> trl("Cancelling\u2026")
    is ChannelState.RefreshingPendingUpdate -> trl("")
    is ChannelState.Verifying -> trl("Verifying\u2026")
    is ChannelState.BackupVerifying -> trl("Verifying\u2026")
    is ChannelState.ApplyingConfigurator -> trl("")
    is ChannelState.ResettingSettings -> trl("Resetting\u2026")
    is ChannelState.ConfigurationPending -> trl("Restart to apply new settings\u2026")
    is ChannelState.UpdateFailed -> trl("Update failed\u2026")
    else -> TODO()
}
