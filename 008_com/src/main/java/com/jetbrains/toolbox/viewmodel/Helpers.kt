/*
 * Turns feed link entries and tool channel states into localized text for view states. toToolLink
 * keeps the link's type and passes its name and URL through i18n.tr. displayNameStateFlow gives a
 * flow of the status label for a channel state. For ApplyingConfigurator it maps the
 * configurator's own display-name flow through localize. For every other state it wraps a fixed
 * label in a single-value flow.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.StateFlow
import name.kropp.kotlinx.gettext.I18n

/**
 * The URL also goes through tr, so a translation catalog can supply a locale-specific link.
 */
fun ProductOverviewAdditionalLink.toToolLink(toolId: String, i18n: I18n): ToolLinkViewState =
    ToolLinkViewState(
        toolId = toolId,
        type = type,
        text = i18n.tr(name),
        url = i18n.tr(link)
    )

/**
 * States with no visible progress label map to an empty string. ApplyingConfigurator throws here,
 * so callers must handle it first, as displayNameStateFlow does.
 */
private fun ChannelState.displayName(i18n: I18n): String = when (this) {
    is ChannelState.Initial -> ""
    is ChannelState.Downloading -> i18n.tr("Downloading…")
    is ChannelState.Idle -> ""
    is ChannelState.Refreshing -> ""
    is ChannelState.InstallationUnsuccessful -> ""
    is ChannelState.Installing -> i18n.tr("Installing…")
    is ChannelState.SelfUpdate -> i18n.tr("Restarting…")
    is ChannelState.Configuring -> i18n.tr("Configuring…")
    is ChannelState.PatchDownloading -> i18n.tr("Downloading…")
    is ChannelState.PatchVerifying -> i18n.tr("Verifying…")
    is ChannelState.Patching -> i18n.tr("Applying patches…")
    is ChannelState.Uninstalled -> ""
    is ChannelState.Uninstalling -> i18n.tr("Uninstalling…")
    is ChannelState.Unpacking -> i18n.tr("Unpacking…")
    is ChannelState.UpdatePending -> i18n.tr("Update ready")
    is ChannelState.CancellingPendingUpdate -> i18n.tr("Cancelling…")
    is ChannelState.RefreshingPendingUpdate -> ""
    is ChannelState.Verifying -> i18n.tr("Verifying…")
    is ChannelState.BackupVerifying -> i18n.tr("Verifying…")
    is ChannelState.ApplyingConfigurator -> error("Should not be called")
    is ChannelState.ResettingSettings -> i18n.tr("Resetting…")
}

fun ChannelState.displayNameStateFlow(i18n: I18n): StateFlow<String> = if (this is ChannelState.ApplyingConfigurator) {
    configurator.displayName.mapState { it.localize(i18n) }
} else {
    SingleStateFlow(displayName(i18n))
}
