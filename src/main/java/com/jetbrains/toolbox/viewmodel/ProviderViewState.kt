/*
 * Snapshot of one provider's panel: its environments and hints, loading flag and message, creation
 * options, account selector, colors and the installed plugin, if any. Environments appear as
 * RemoteEnvironmentViewState rows, while actions stay a live StateFlow, so the action list can
 * change without a new snapshot.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.ui.theme.ThemeColor
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import kotlin.time.Duration
import kotlinx.coroutines.flow.StateFlow

data class ProviderViewState(
  val id: DevEnvironmentProviderId,
  val name: String,
  val canCreateNewEnvironment: Boolean,
  val isLoading: Boolean,
  val loadingEnvironmentsDescription: LocalizableString,
  val environments: List<RemoteEnvironmentViewState>,
  val environmentHints: List<EnvironmentHintViewState>,
  val noEnvironmentsContent: NoEnvironmentsContent,
  val newEnvironmentPage: () -> UiPage,
  val accountDropdownField: AccountDropdownField?,
  val replacementPage: GatewayUiPageViewModel?,
  val actions: StateFlow<List<ActionModel>>,
  val backgroundColors: BackgroundColors,
  val islandColors: ThemeColor,
  val newEnvironmentPageExpanded: Boolean,
  val newEnvironmentFormBusyExtensionTime: Duration,
  val plugin: InstalledPluginViewState?,
)
