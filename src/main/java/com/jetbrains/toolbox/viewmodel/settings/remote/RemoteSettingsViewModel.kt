/*
 * Presents the settings screen for one remote development environment: the environment name and
 * the tools, advanced, proxy and about-environment section view models are merged into a single
 * SettingsViewState flow, while sections that exist only locally stay null. Tab-switch tracking is
 * rejected with an error, and the show-logs action starts log collection in the environment's
 * coroutine scope.
 */
package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.api.remoteDev.SettingsSection
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class RemoteSettingsViewModel(
    private val environmentId: DevEnvironmentId,
    environmentName: StateFlow<String>,
    availableSettings:
    Set<@JvmWildcard
    SettingsSection>?,
    val aboutEnvironment: SettingsViewModel.AboutEnvironment,
    override val tools: SettingsViewModel.Tools,
    override val advanced: SettingsViewModel.Advanced,
    override val proxy: SettingsViewModel.Proxy,
    private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
    private val envCoroutineScope: CoroutineScope,
) : SettingsViewModel {

    /**
     * Each section state is passed through only when its SettingsSection is in availableSettings
     * (all of them when the environment gives no set); otherwise that field is null.
     */
    override val state = combineStates(
        environmentName,
        tools.state,
        advanced.state,
        proxy.state,
        aboutEnvironment.state) { environmentName, tools, advanced, proxy, about ->
        SettingsViewState(
            title = environmentName.notr(),
            accounts = null,
            appearance = null,
            tools = tools.takeIf { availableSettings?.contains(SettingsSection.TOOLS) != false },
            terminal = null,
            proxy = proxy.takeIf { availableSettings?.contains(SettingsSection.PROXY) != false },
            plugins = null,
            advanced = advanced.takeIf { availableSettings?.contains(SettingsSection.ADVANCED) != false },
            internal = null,
            aboutEnvironment = about.takeIf { availableSettings?.contains(SettingsSection.ABOUT_ENVIRONMENT) != false }
        )
    }

    /**
     * This and the following section properties have private setters that are never assigned in
     * this class, so they always read null for a remote environment.
     */
    override var about: SettingsViewModel.About? = null
        private set

    override var accounts: SettingsViewModel.Accounts? = null
        private set

    override var appearance: SettingsViewModel.Appearance? = null
        private set

    override var terminal: SettingsViewModel.Terminal? = null
        private set

    override var plugins: SettingsViewModel.Plugins? = null
        private set

    override var internal: SettingsViewModel.Internal? = null
        private set

    /**
     * Calling this always throws IllegalStateException through methodIsNotSupported, so callers
     * must not route tab-switch events to the remote settings view.
     */
    override fun onTabSwitch(uiTab: FusEnums.UITab, eventGenerator: FusEnums.UIGenerator) = methodIsNotSupported()

    override fun onShowLogFilesClick() {
        // The collection runs as a launched coroutine in the environment's scope, so the click
        // handler returns at once and the work is cancelled together with that scope.
        envCoroutineScope.launch {
            remoteDevLogArchiveCollector.collectAllLogs(environmentId, null)
        }
    }

    /**
     * Returning Nothing lets this serve as the expression body of any overriding method, whatever
     * its declared return type.
     */
    private fun methodIsNotSupported(): Nothing = error("method is not supported")

}
