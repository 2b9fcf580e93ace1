/*
 * Builds the top-level settings screen state from the per-section view models passed in, and
 * handles two user actions. The state flow merges seven section states into one SettingsViewState.
 * The about section supplies no state here and only handles the show-log-files click. A tab switch
 * is recorded as a usage statistic and does not change the state.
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
class LocalSettingsViewModel(
    override val about: SettingsViewModel.About,
    override val accounts: SettingsViewModel.Accounts,
    override val appearance: SettingsViewModel.Appearance,
    override val tools: SettingsViewModel.Tools,
    override val proxy: SettingsViewModel.Proxy,
    override val plugins: SettingsViewModel.Plugins,
    override val advanced: SettingsViewModel.Advanced,
    override val internal: SettingsViewModel.Internal,
    private val statisticsManager: StatisticsManager,
) : SettingsViewModel {

    /**
     * Recomputed whenever any of the seven section flows emits. The title is localized through trl
     * on each recomputation, and the final constructor argument is always null.
     */
    override val state: StateFlow<SettingsViewState> = combineStates(
        accounts.state,
        appearance.state,
        tools.state,
        proxy.state,
        plugins.state,
        advanced.state,
        internal.state
    ) { accounts, appearance, tools, proxy, plugins, advanced, internal ->
        SettingsViewState(
            trl("Toolbox App"),
            accounts,
            appearance,
            tools,
            proxy,
            plugins,
            advanced,
            internal,
            null
        )
    }

    /**
     * Only logs an OPEN event for the chosen tab and generator; the combined state is left
     * untouched.
     */
    override fun onTabSwitch(uiTab: FusEnums.UITab, eventGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.OPEN
            generator = eventGenerator
            tab = uiTab
        }
    }

    /**
     * The about section owns this action, so the call is forwarded to it.
     */
    override fun onShowLogFilesClick() {
        about.onShowLogFilesClick()
    }
}
