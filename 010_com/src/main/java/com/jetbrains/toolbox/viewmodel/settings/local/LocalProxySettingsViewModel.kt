package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class LocalProxySettingsViewModel(
    private val settingsManager: SettingsManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val statisticsManager: StatisticsManager,
    private val uiCoroutineScope: CoroutineScope,
    private val appCoroutineScope: CoroutineScope,
) : SettingsViewModel.Proxy {

    private val passwordMutex = Mutex()

    /**
     * Null means the password has not been loaded yet. An empty string is a loaded value, so it is
     * not reloaded.
     */
    private val password = MutableStateFlow<String?>(null)

    override val state: StateFlow<SettingsViewState.Proxy> = combineStates(settingsManager.settings, password) { settings: SelfSettings, password ->
        SettingsViewState.Proxy(
            proxyEnabled = settings.proxy.enabled,
            proxyTypeOptions = SettingsViewState.Proxy.Type.entries,
            proxyTypeSelected = settings.proxy.type.toViewModel(),
            proxyAutomaticUrl = settings.proxy.configurationUrl,
            proxyHost = settings.proxy.host,
            proxyPort = if (settings.proxy.port == 0) "" else settings.proxy.port.toString(),
            proxyUsername = settings.proxy.auth.username,
            proxyPassword = password,
            isValid = true,
        )
    }

    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            this.action = FusEnums.UIAction.EXPAND_SECTION
            this.generator = FusEnums.UIGenerator.MOUSE
            this.section = FusEnums.SelfSettingsSection.PROXY
        }
    }

    override fun onEnabledChange(value: Boolean) {
        updateProxySettings {
            it.copy(
                enabled = value,
            )
        }
    }

    override fun onProxyTypeChange(value: SettingsViewState.Proxy.Type) {
        updateProxySettings {
            it.copy(
                type = value.toDomain(),
            )
        }
    }

    override fun onConfigurationUrlChange(value: String) {
        updateProxySettings {
            it.copy(
                configurationUrl = value,
            )
        }
    }

    override fun onHostChange(value: String) {
        updateProxySettings {
            it.copy(
                host = value,
            )
        }
    }

    /**
     * Empty or non-numeric input is stored as port 0, which the state shows back as an empty
     * field. For example, "80a" is saved as 0 and displays as "".
     */
    override fun onPortChange(value: String) {
        updateProxySettings {
            it.copy(
                port = value.toIntOrNull() ?: 0,
            )
        }
    }

    override fun onUsernameChange(value: String) {
        updateProxySettings {
            it.copy(
                auth = it.auth.copy(username = value),
            )
        }
    }

    override fun onPasswordChange(value: String) {
        uiCoroutineScope.launch {
            // The field shows the new text at once, before the stored password is written.
            this@LocalProxySettingsViewModel.password.value = value

            updatePassword(value)
        }
    }

    // Password writes are serialized and run in the app scope
    private suspend fun updatePassword(value: String) {
        // The mutex lets only one write run at a time, so overlapping edits never interleave.
        passwordMutex.withLock {
            withContext(appCoroutineScope.coroutineContext) {
                settingsManager.updateProxyPassword(value)
            }
        }
    }

    override fun loadPasswordOnce() {
        appCoroutineScope.launch {
            // The check only skips loading when a value is already present. With no username the
            // stored password is never read, and the field is set to "".
            if (password.value == null) {
                password.value = if (state.value.proxyUsername.isNullOrEmpty()) {
                    ""
                } else {
                    settingsManager.getProxyPassword()
                }
            }
        }
    }

    override fun openSystemProxySettings() {
        osIntegrationManager.openSystemProxySettings()
    }

    /**
     * Only the proxy section is replaced; all other settings are copied through unchanged.
     */
    private fun updateProxySettings(block: (ProxySettings) -> ProxySettings) {
        settingsManager.updateSettings {
            it.copy(
                proxy = block(it.proxy)
            )
        }
    }

    private fun ProxyType.toViewModel(): SettingsViewState.Proxy.Type {
        return when (this) {
            // DISABLED and SYSTEM both show as SYSTEM, so picking a type in the view never stores
            // DISABLED. Whether the proxy is on is held only by the separate enabled flag.
            ProxyType.DISABLED,
            ProxyType.SYSTEM,
                -> SettingsViewState.Proxy.Type.SYSTEM

            ProxyType.AUTOMATIC -> SettingsViewState.Proxy.Type.AUTOMATIC
            ProxyType.HTTP -> SettingsViewState.Proxy.Type.HTTP
            ProxyType.SOCKS -> SettingsViewState.Proxy.Type.SOCKS
        }
    }

    private fun SettingsViewState.Proxy.Type.toDomain(): ProxyType {
        return when (this) {
            SettingsViewState.Proxy.Type.SYSTEM -> ProxyType.SYSTEM
            SettingsViewState.Proxy.Type.AUTOMATIC -> ProxyType.AUTOMATIC
            SettingsViewState.Proxy.Type.HTTP -> ProxyType.HTTP
            SettingsViewState.Proxy.Type.SOCKS -> ProxyType.SOCKS
        }
    }

}
