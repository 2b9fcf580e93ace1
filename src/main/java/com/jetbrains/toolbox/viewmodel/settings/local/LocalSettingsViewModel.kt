/*
 * Assembles the top-level settings view model from its section view models by merging eight
 * section state flows into one SettingsViewState, while forwarding tab switches to usage
 * statistics and the log-files action to the about section. The about section contributes no state
 * here; only its log-files action is used.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import kotlinx.coroutines.flow.StateFlow

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal class LocalSettingsViewModel(
  override val about: SettingsViewModel.About,
  override val accounts: SettingsViewModel.Accounts,
  override val appearance: SettingsViewModel.Appearance,
  override val tools: SettingsViewModel.Tools,
  override val terminal: SettingsViewModel.Terminal,
  override val proxy: SettingsViewModel.Proxy,
  override val plugins: SettingsViewModel.Plugins,
  override val advanced: SettingsViewModel.Advanced,
  override val internal: SettingsViewModel.Internal,
  private val statisticsManager: StatisticsManager,
) : SettingsViewModel {

  /**
   * The about section is not among the combined flows, so aboutEnvironment is always null, and any
   * change in one of the eight sections rebuilds the whole view state.
   */
  override val state: StateFlow<SettingsViewState> = combineStates(
    accounts.state, appearance.state, tools.state, terminal.state, proxy.state, plugins.state, advanced.state,
    internal.state
  ) { accountsState, appearanceState, toolsState, terminalState, proxyState, pluginsState, advancedState, internalState ->
    SettingsViewState(
      title = trl("Toolbox App"),
      accounts = accountsState,
      appearance = appearanceState,
      tools = toolsState,
      terminal = terminalState,
      proxy = proxyState,
      plugins = pluginsState,
      advanced = advancedState,
      internal = internalState,
      aboutEnvironment = null
    )
  }

  /**
   * This only records an OPEN event for the chosen tab and generator and changes no view state.
   */
  override fun onTabSwitch(uiTab: FusEnums.UITab, eventGenerator: FusEnums.UIGenerator) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
      action = FusEnums.UIAction.OPEN
      generator = eventGenerator
      tab = uiTab
    }
  }

  override fun onShowLogFilesClick() {
    about.onShowLogFilesClick()
  }
}
