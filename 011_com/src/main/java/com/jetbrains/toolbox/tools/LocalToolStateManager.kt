/*
 * Converts toolbox model values into the description objects of ToolDescription. Change options
 * become build targets, an enterprise notification becomes a revoked and deadline record, and a
 * channel state becomes a UI state with a localized name and runnable and removable flags.
 * toDescriptionState takes each state's label from localizableName. Because localizableName has no
 * else branch, a new ChannelState subtype needs a case there, while toDescriptionState sends any
 * state it does not match to the Updating description.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.datetime.Clock

/**
 * Each target keeps only its build, so a missing update, skipped update or downgrade becomes a
 * null field; status is passed through unchanged as the available change states.
 */
fun ChangeOptions.toChangeOptionsDescription(): ToolDescription.Companion.ChangeOptionsDescription {
    return ToolDescription.Companion.ChangeOptionsDescription(
        updateTo = update?.build,
        skippedUpdateTo = skippedUpdate?.build,
        downgradeTo = downgrade?.build,
        availableChangeStates = status
    )
}

/**
 * Returns null when the extension has no notification. revoked is computed once, against the clock
 * at call time, and is not updated later. Because the test is <=, a deadline equal to now already
 * counts as revoked.
 */
fun EnterpriseToolExtension.toEnterprise(clock: Clock): ToolDescription.Companion.Enterprise? {
    val toolNotification = notification ?: return null

    return ToolDescription.Companion.Enterprise(
        revoked = toolNotification.deadline <= clock.now(),
        deadline = toolNotification.deadline,
        description = toolNotification.description
    )
}

/**
 * Branches are checked from top to bottom, so a state matching several types gets the first match.
 * Terminal states are neither runnable nor removable, and only InstallationUnsuccessful carries a
 * reason. Only ConfigurationPending is marked removable among the explicit branches.
 */
fun ChannelState.toDescriptionState(): ToolDescription.Companion.State {
    // Every state not matched above becomes Updating. There, runnable depends on whether the tool
    // is an InstalledTool, and removable on whether the state is Cancelable. The configurator name
    // appears only for ApplyingConfigurator, and progress only for Measurable states.
    return when (this) {
        is ChannelState.Terminal -> ToolDescription.Companion.State.Terminal(
            name = this.localizableName(),
            runnable = false,
            removable = false,
            reason = (this as? ChannelState.InstallationUnsuccessful)?.reason
        )

        is ChannelState.Uninstalling -> ToolDescription.Companion.State.Uninstalling(
            name = this.localizableName(),
            runnable = true,
            removable = false
        )

        is ChannelState.UpdatePending, is ChannelState.RefreshingPendingUpdate -> ToolDescription.Companion.State.UpdatePending(
            name = this.localizableName(),
            runnable = true,
            removable = false,
            reason = when (this) {
                is ChannelState.UpdatePending -> this.reason.toLocalizableString(this.tool.toolName)
                is ChannelState.RefreshingPendingUpdate -> this.reason.toLocalizableString(this.tool.toolName)
                else -> error("Unreachable")
            }
        )

        is ChannelState.Idle -> ToolDescription.Companion.State.Idle(
            name = this.localizableName(),
            runnable = true,
            removable = false
        )

        is ChannelState.Refreshing -> ToolDescription.Companion.State.Refreshing(
            name = this.localizableName(),
            runnable = true,
            removable = false
        )

        is ChannelState.ConfigurationPending -> ToolDescription.Companion.State.ConfigurationPending(
            name = this.localizableName(),
            runnable = true,
            removable = true
        )

        else -> ToolDescription.Companion.State.Updating(
            name = this.localizableName(),
            runnable = this.tool is InstalledTool,
            removable = this is ChannelState.Cancelable,
            configuratorName = (this as? ChannelState.ApplyingConfigurator)?.configurator?.displayName,
            progress = (this as? ChannelState.Measurable)?.progress
        )
    }
}

/**
 * The when has no else branch, so it must cover every case. Several states share a label:
 * Downloading and PatchDownloading both give "Downloading…", and the three verifying states all
 * give "Verifying…".
 */
fun ChannelState.localizableName(): LocalizableString = when (this) {
    is ChannelState.Initial -> trl("")
    is ChannelState.Downloading -> trl("Downloading…")
    is ChannelState.Idle -> trl("")
    is ChannelState.Refreshing -> trl("")
    is ChannelState.InstallationUnsuccessful -> trl("")
    is ChannelState.Installing -> trl("Installing…")
    is ChannelState.SelfUpdate -> trl("Restarting…")
    is ChannelState.Configuring -> trl("Configuring…")
    is ChannelState.PatchDownloading -> trl("Downloading…")
    is ChannelState.PatchVerifying -> trl("Verifying…")
    is ChannelState.Patching -> trl("Applying patches…")
    is ChannelState.Uninstalled -> trl("")
    is ChannelState.Uninstalling -> trl("Uninstalling…")
    is ChannelState.Unpacking -> trl("Unpacking…")
    is ChannelState.UpdatePending -> trl("Update ready")
    is ChannelState.CancellingPendingUpdate -> trl("Cancelling…")
    is ChannelState.RefreshingPendingUpdate -> trl("")
    is ChannelState.Verifying -> trl("Verifying…")
    is ChannelState.BackupVerifying -> trl("Verifying…")
    is ChannelState.ApplyingConfigurator -> trl("")
    is ChannelState.ResettingSettings -> trl("Resetting…")
    is ChannelState.ConfigurationPending -> trl("Waiting for IDE to close…")
}
