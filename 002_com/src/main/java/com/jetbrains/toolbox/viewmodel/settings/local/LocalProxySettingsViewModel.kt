/*
 * Presents the stored proxy settings together with a lazily loaded password as one UI state, and
 * writes the user's edits back. Edits to fields other than the password go through
 * updateProxySettings, which replaces only the proxy part of the settings; state then recomputes
 * from settingsManager.settings. The password is kept apart in its own flow, filled by
 * loadPasswordOnce or by typing, and persisted by updatePassword. state combines both sources, so
 * the password field is null until it has been loaded or typed.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalProxySettingsViewModel(
    private val settingsManager: SettingsManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val statisticsManager: StatisticsManager,
    private val uiCoroutineScope: CoroutineScope,
    private val appCoroutineScope: CoroutineScope
) : SettingsViewModel.Proxy {

    /**
     * Serialises persisting of the password.
     */
    private val passwordMutex = Mutex()

    /**
     * The password is loaded only when needed.
     */
    private val password = MutableStateFlow<String?>(null)

    /**
     * Records a statistics event for expanding this section, tagged with the proxy section and the
     * generator supplied by the caller.
     */
    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.EXPAND_SECTION
            generator = eventGenerator
            section = FusEnums.SelfSettingsSection.PROXY
        }
    }

    /**
     * Rebuilt whenever either the settings or the password flow changes; a port of 0 is shown as
     * an empty field, while for example 8080 is shown as "8080".
     */
    override val state: StateFlow<SettingsViewState.Proxy> = combineStates(settingsManager.settings, password) { settings, password ->
        val proxy = settings.proxy
        SettingsViewState.Proxy(
            types = SettingsViewState.Proxy.Type.entries,
            type = toViewModel(proxy.type),
            configurationUrl = proxy.configurationUrl,
            host = proxy.host,
            port = if (proxy.port == 0) "" else proxy.port.toString(),
            username = proxy.auth.username,
            password = password,
            passwordVisible = true,
            hideAuthSignInWarning = true,
            showAuthFields = false
        )
    }

    override fun openSystemProxySettings() {
        osIntegrationManager.openSystemProxySettings()
    }

    override fun onProxyTypeChange(value: SettingsViewState.Proxy.Type) {
        updateProxySettings { it.copy(type = toDomain(value)) }
    }

    override fun onConfigurationUrlChange(value: String) {
        updateProxySettings { it.copy(configurationUrl = value) }
    }

    override fun onHostChange(value: String) {
        updateProxySettings { it.copy(host = value) }
    }

    override fun onPortChange(value: String) {
        // Text that does not parse as an Int, such as "" or "80a", stores port 0, which state then
        // shows back as an empty field.
        updateProxySettings { it.copy(port = value.toIntOrNull() ?: 0) }
    }

    override fun onUsernameChange(value: String) {
        updateProxySettings { it.copy(auth = it.auth.copy(username = value)) }
    }

    override fun onPasswordChange(value: String) {
        // Setting the flow before persisting updates the field at once, without waiting for
        // storage.
        uiCoroutineScope.launch {
            password.value = value
            updatePassword(value)
        }
    }

    /**
     * The mutex keeps two setProxyPassword calls from running at the same time.
     */
    private suspend fun updatePassword(value: String) {
        passwordMutex.withLock {
            // use "application" coroutine scope to ensure that task runs until finish (even if UI
            // closes) and is not cancelled
            withContext(appCoroutineScope.coroutineContext) {
                settingsManager.setProxyPassword(value)
            }
        }
    }

    /**
     * Runs in the application scope and fills the password only while it is still null, so a
     * password already loaded or typed is not replaced.
     */
    override fun loadPasswordOnce() {
        appCoroutineScope.launch {
            if (password.value == null) {
                // if username is empty, the stored password is not loaded
                password.value = if (state.value.username.isNullOrEmpty()) {
                    ""
                } else {
                    settingsManager.getProxyPassword()
                }
            }
        }
    }

    /**
     * Each change reads the current proxy settings and copies them with one field changed, so the
     * other proxy fields and all non-proxy settings are kept.
     */
    private fun updateProxySettings(transform: (ProxySettings) -> ProxySettings) {
        settingsManager.updateSettings {
            it.copy(proxy = transform(it.proxy))
        }
    }

    /**
     * A one-to-one mapping; because the when is used as a value it must cover every ProxyType, so
     * a new type must be added here.
     */
    private fun toViewModel(type: ProxyType) = when (type) {
        ProxyType.Disabled -> SettingsViewState.Proxy.Type.Disabled
        ProxyType.System -> SettingsViewState.Proxy.Type.System
        ProxyType.Automatic -> SettingsViewState.Proxy.Type.Automatic
        ProxyType.HTTP -> SettingsViewState.Proxy.Type.HTTP
        ProxyType.SOCKS -> SettingsViewState.Proxy.Type.SOCKS
    }

    /**
     * The inverse of toViewModel, kept exhaustive in the same way so a type changed in the UI
     * round-trips to the same stored value.
     */
    private fun toDomain(type: SettingsViewState.Proxy.Type) = when (type) {
        SettingsViewState.Proxy.Type.Disabled -> ProxyType.Disabled
        SettingsViewState.Proxy.Type.System -> ProxyType.System
        SettingsViewState.Proxy.Type.Automatic -> ProxyType.Automatic
        SettingsViewState.Proxy.Type.HTTP -> ProxyType.HTTP
        SettingsViewState.Proxy.Type.SOCKS -> ProxyType.SOCKS
    }
}
