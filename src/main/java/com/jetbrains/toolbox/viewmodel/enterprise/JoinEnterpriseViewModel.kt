package com.jetbrains.toolbox.viewmodel.enterprise

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Joining an organization from an invitation link: the config at [configUrl] is read (through the
 * proxy settings, which can be changed on the way), proposed, and accepted or declined.
 */
class JoinEnterpriseViewModel(
    val configUrl: String,
    val cwmConnectionAfter: Boolean,
    private val enterpriseInvitationManager: EnterpriseInvitationManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val toolboxEnterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    settingsViewModel: SettingsViewModel.Proxy,
    private val urlHandler: UrlHandler,
    private val coroutineScope: CoroutineScope,
) {
    data class State(val screen: Screen)

    sealed interface Screen {
        data object Connecting : Screen
        data class ProposeConfig(val configSuggestion: ToolboxEnterpriseMachineConfigSuggestion) : Screen
        data object ProxySettings : Screen
    }

    val proxySettingsViewModel: SettingsViewModel.Proxy = settingsViewModel

    private val _state = MutableStateFlow(State(Screen.Connecting))
    val state: StateFlow<State> = _state

    private var configSuggestion: ToolboxEnterpriseMachineConfigSuggestion? = null

    init {
        testConnection()
    }

    /**
     * Reads the config again; the proxy settings report how the connection went. The proposal shows
     * once the config has been read.
     */
    fun testConnection() {
        _state.value = State(Screen.Connecting)
        coroutineScope.launch {
            proxySettingsViewModel.testConnection { enterpriseInvitationManager.readAndValidate(configUrl) }?.let {
                configSuggestion = it
                _state.value = State(Screen.ProposeConfig(it))
            }
        }
    }

    fun showProxySettings() {
        _state.value = State(Screen.ProxySettings)
    }

    /**
     * Back from the proxy settings: the proposal when the config was read, else a new attempt to read it.
     */
    fun showProposeConfig() {
        configSuggestion?.let { _state.value = State(Screen.ProposeConfig(it)) } ?: testConnection()
    }

    /**
     * Runs in coroutineScope and returns before accepting completes.
     */
    fun accept() {
        val suggestion = configSuggestion ?: return
        coroutineScope.launch {
            // The config is accepted before the invitation is finished and the login URL is
            // opened. The login is built from the same suggested config.
            enterpriseConfigManager.acceptConfigFromLink(suggestion)
            enterpriseInvitationManager.done()
            urlHandler.openUrl(toolboxEnterpriseAccountProvider.initiateLogin(suggestion.config))
        }
    }

    /**
     * Finishes the invitation without accepting the config or starting a login.
     */
    fun back() {
        enterpriseInvitationManager.done()
    }
}
