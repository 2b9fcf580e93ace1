/*
 * Turns feed links and tool channel states into the localized text that view states display.
 * toToolLink copies the link's type and passes both its name and its link through i18n.tr. For
 * channel states, displayNameStateFlow is the entry point: ApplyingConfigurator takes its text
 * from the configurator's own display-name flow, and every other state gets one fixed label from
 * displayName wrapped as a StateFlow.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChannelState.*
import com.jetbrains.toolbox.viewmodel.ToolLinkViewState

import kotlinx.coroutines.flow.StateFlow

import name.kropp.kotlinx.gettext.I18n

/**
 * Helper functions to convert internal models to view models.
 */

fun ProductOverviewAdditionalLink.toToolLink(toolId: String, i18n: I18n): ToolLinkViewState =
  ToolLinkViewState(
    toolId = toolId,
    type = type,
    labelText = i18n.tr(name),
    urlToLaunch = i18n.tr(link),
  )

/* //---------------------------------------- CHANNEL STATE ----------------------------------------------------*/

private fun displayName(state: ChannelState, i18n: I18n): String {
  // Progress states map to a translated label, while resting states such as Initial, Idle,
  // Uninstalled and InstallationUnsuccessful map to an empty string. ApplyingConfigurator throws,
  // so callers must route that state elsewhere first.
  return when (state) {
    is Initial -> ""
    is Downloading -> i18n.tr("Downloading…")
    is Idle -> ""
    is Refreshing -> ""
    is InstallationUnsuccessful -> ""
    is Installing -> i18n.tr("Installing…")
    is SelfUpdate -> i18n.tr("Restarting…")
    is Configuring -> i18n.tr("Configuring…")
    is PatchDownloading -> i18n.tr("Downloading…")
    is PatchVerifying -> i18n.tr("Verifying…")
    is Patching -> i18n.tr("Applying patches…")
    is Uninstalled -> ""
    is Uninstalling -> i18n.tr("Uninstalling…")
    is Unpacking -> i18n.tr("Unpacking…")
    is UpdatePending -> i18n.tr("Update ready")
    is CancellingPendingUpdate -> i18n.tr("Cancelling…")
    is RefreshingPendingUpdate -> ""
    is Verifying -> i18n.tr("Verifying…")
    is BackupVerifying -> i18n.tr("Verifying…")
    is ApplyingConfigurator -> error("Should not be called")
    is ResettingSettings -> i18n.tr("Resetting…")
  }
}

fun ChannelState.displayNameStateFlow(i18n: I18n): StateFlow<String> =
  if (this is ApplyingConfigurator) {
    // Localizes again on each emission of the configurator's display name, always with the i18n
    // passed in here.
    configurator.displayName.mapState { it.localize(i18n) }
  } else {
    SingleStateFlow(displayName(this, i18n = i18n))
  }
