/*
 * Builds the proxy section's view state from three flows: the proxy settings, a password held
 * apart from them, and the status of a connection test. Edits pass through updateProxySettings,
 * which either writes SettingsManager at once or changes the draft that save() later copies in.
 * The password stays null until loadPasswordOnce or an edit fills it, and save only stores it when
 * it is non-null. Stored password writes go through updatePassword, which takes passwordMutex.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState.Proxy.ConnectionStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * With applyImmediately each edit is written to the settings at once; otherwise edits stay in a draft until save()
 * writes them, and reset() drops them.
 */
class LocalProxySettingsViewModel(
    private val settingsManager: SettingsManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val statisticsManager: StatisticsManager,
    private val scope: CoroutineScope,
    private val parentScope: CoroutineScope,
    private val applyImmediately: Boolean,
) : SettingsViewModel.Proxy.Transactional {

    /**
     * This lock is shared by updatePassword's two callers, onPasswordChange in scope and save in
     * parentScope.
     */
    private val passwordMutex = Mutex()

    /**
     * Null means not loaded yet or dropped by reset; loadPasswordOnce fills it only while it is
     * null.
     */
    private val password = MutableStateFlow<String?>(null)

    /**
     * This is a snapshot taken at construction; afterwards only updateProxySettings (in draft
     * mode) and reset change it.
     */
    private val draft = MutableStateFlow(settingsManager.settings.value.proxy)

    /**
     * This picks the source the view shows: live settings in immediate mode, otherwise the unsaved
     * draft.
     */
    private val proxy: StateFlow<ProxySettings> =
        if (applyImmediately) settingsManager.settings.mapState { it.proxy } else draft

    /**
     * Only testConnection moves this off NotChecked.
     */
    private val status = MutableStateFlow<ConnectionStatus>(ConnectionStatus.NotChecked)

    /**
     * Any change to the three flows rebuilds the state. A stored port of 0 is shown as an empty
     * field, so 8080 shows "8080" and 0 shows "".
     */
    override val state: StateFlow<SettingsViewState.Proxy> = combineStates(proxy, password, status) { proxy, password, status ->
        SettingsViewState.Proxy(
            availableTypes = SettingsViewState.Proxy.Type.entries,
            type = proxy.type.toViewModel(),
            configurationUrl = proxy.configurationUrl,
            host = proxy.host,
            port = if (proxy.port == 0) "" else proxy.port.toString(),
            username = proxy.auth.username,
            password = password,
            enabled = true,
            // Every OS integration opens the system proxy settings.
            systemProxySettingsAvailable = true,
            status = status,
        )
    }

    override fun onSectionExpand(generator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            this.action = FusEnums.UIAction.EXPAND_SECTION
            this.generator = generator
            this.section = FusEnums.SelfSettingsSection.PROXY
        }
    }

    override fun onProxyTypeChange(type: SettingsViewState.Proxy.Type) {
        // The enabled flag follows the type, so choosing Disabled stores enabled = false and any
        // other type stores true.
        updateProxySettings { it.copy(type = type.toDomain(), enabled = type != SettingsViewState.Proxy.Type.Disabled) }
    }

    override fun onConfigurationUrlChange(url: String) {
        updateProxySettings { it.copy(configurationUrl = url) }
    }

    override fun onHostChange(host: String) {
        updateProxySettings { it.copy(host = host) }
    }

    override fun onPortChange(port: String) {
        // Text that is not an Int, such as "", "80a" or "99999999999", becomes 0, which the state
        // then shows as an empty field.
        updateProxySettings { it.copy(port = port.toIntOrNull() ?: 0) }
    }

    override fun onUsernameChange(username: String) {
        updateProxySettings { it.copy(auth = it.auth.copy(username = username)) }
    }

    override fun onPasswordChange(password: String) {
        // The field updates at once in both modes, but the stored password changes here only in
        // immediate mode; otherwise it waits for save.
        scope.launch {
            this@LocalProxySettingsViewModel.password.value = password
            if (applyImmediately) updatePassword(password)
        }
    }

    // Password writes are serialized and run in the app scope
    private suspend fun updatePassword(value: String) {
        passwordMutex.withLock {
            withContext(parentScope.coroutineContext) {
                settingsManager.proxyPassword = value
            }
        }
    }

    override fun loadPasswordOnce() {
        // The username is read from the current state, so in draft mode it is the draft's
        // username.
        parentScope.launch {
            // With no username the stored password is never read, and the field is set to "".
            if (password.value == null) {
                password.value = if (state.value.username.isNullOrEmpty()) "" else settingsManager.proxyPassword
            }
        }
    }

    override fun openSystemProxySettings() {
        osIntegrationManager.openSystemProxySettings()
    }

    /**
     * Runs block while the status shows Connecting: Valid and its result when it returns, Failure with its message
     * and null when it throws.
     */
    override suspend fun <T> testConnection(block: suspend () -> T): T? {
        status.value = ConnectionStatus.Connecting
        return try {
            block().also { status.value = ConnectionStatus.Valid }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // An exception with no message is shown through its toString.
            status.value = ConnectionStatus.Failure((e.message ?: e.toString()).notr())
            null
        }
    }

    override fun save(value: Boolean) {
        val proxy = draft.value
        // The whole draft replaces the stored proxy settings in one update.
        settingsManager.updateSettings { it.copy(proxy = proxy) }
        password.value?.let { parentScope.launch { updatePassword(it) } }
    }

    override fun reset() {
        // Setting the password back to null lets a later loadPasswordOnce read the stored value
        // again.
        draft.value = settingsManager.settings.value.proxy
        password.value = null
    }

    private fun updateProxySettings(block: (ProxySettings) -> ProxySettings) {
        // In immediate mode, block is applied to the settings value passed in by updateSettings,
        // not to a copy read earlier.
        if (applyImmediately) settingsManager.updateSettings { it.copy(proxy = block(it.proxy)) }
        else draft.value = block(draft.value)
    }

    /**
     * The when covers every enum entry, so adding a ProxyType without a branch here does not
     * compile.
     */
    private fun ProxyType.toViewModel(): SettingsViewState.Proxy.Type = when (this) {
        ProxyType.System -> SettingsViewState.Proxy.Type.System
        ProxyType.Automatic -> SettingsViewState.Proxy.Type.Automatic
        ProxyType.HTTP -> SettingsViewState.Proxy.Type.HTTP
        ProxyType.SOCKS -> SettingsViewState.Proxy.Type.SOCKS
        ProxyType.Disabled -> SettingsViewState.Proxy.Type.Disabled
    }

    private fun SettingsViewState.Proxy.Type.toDomain(): ProxyType = when (this) {
        SettingsViewState.Proxy.Type.System -> ProxyType.System
        SettingsViewState.Proxy.Type.Automatic -> ProxyType.Automatic
        SettingsViewState.Proxy.Type.HTTP -> ProxyType.HTTP
        SettingsViewState.Proxy.Type.SOCKS -> ProxyType.SOCKS
        SettingsViewState.Proxy.Type.Disabled -> ProxyType.Disabled
    }
}
