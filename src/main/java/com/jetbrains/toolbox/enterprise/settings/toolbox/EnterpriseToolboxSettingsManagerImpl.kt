/*
 * Keeps the enterprise-managed Toolbox settings for the active enterprise account in a state flow
 * and writes them into the local settings. The flow is seeded on first access by blocking on a
 * storage read. After that, the collector started in init replaces the value on every account
 * change and clears storage when no account is active. applySettings merges incoming values into
 * SettingsManager, persists them and then publishes them. lockedSettings is derived from the same
 * flow and lists which local settings are forced.
 */
package com.jetbrains.toolbox.enterprise.settings.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsContributor
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class EnterpriseToolboxSettingsManagerImpl(
    accountManager: AccountManager,
    private val settingsManager: SettingsManager,
    private val enterpriseToolboxSettingsStorage: EnterpriseToolboxSettingsStorage,
    private val coroutineScope: CoroutineScope,
) : EnterpriseToolboxSettingsManager, LockedSettingsContributor {
    /**
     * Lazy is required because _settings is declared below; an eager initializer would reach its
     * delegate before that delegate is assigned during construction.
     */
    override val settings: StateFlow<EnterpriseToolboxSettings?> by lazy { _settings.asStateFlow() }
    override val lockedSettings: StateFlow<Collection<LockedSetting>> by lazy {
        // Eager sharing with a synchronously computed initial value gives readers the correct
        // locked set before the mapping coroutine emits anything.
        settings.map { createLockedSettings(it) }
            .stateIn(
                scope = coroutineScope,
                initialValue = createLockedSettings(_settings.value),
                started = SharingStarted.Eagerly,
            )
    }

    private val _settings by lazy {
        // runBlocking blocks whichever thread first touches _settings until storage answers, so
        // the flow always has a real starting value.
        MutableStateFlow(runBlocking { settingsForAccount(accountManager.enterprise.activeAccount.value) })
    }

    init {
        // follow the active enterprise account; stored settings are dropped once no account is active
        coroutineScope.launch {
            // A StateFlow emits its current value to a new collector first, so this also runs once
            // at startup for the account already active.
            accountManager.enterprise.activeAccount.collect {
                _settings.value = settingsForAccount(it)
                // A null account means no enterprise account is active, and only then are the
                // persisted settings removed.
                it ?: enterpriseToolboxSettingsStorage.removeSettings()
            }
        }
    }

    /**
     * Only the four update and statistics flags can lock anything; multiWindowMode and the custom
     * header settings never produce a lock. For example, forcing only updateToolsAutomatically
     * yields {InstallToolUpdatesAutomatically}.
     */
    private fun createLockedSettings(settings: EnterpriseToolboxSettings?): Set<LockedSetting> {
        if (settings == null)
            return emptySet()

        return buildSet {
            if (settings.updateToolboxAutomatically?.forced == true)
                add(LockedSetting.InstallUpdatesAutomatically)
            if (settings.updateToolsAutomatically?.forced == true)
                add(LockedSetting.InstallToolUpdatesAutomatically)
            if (settings.updateToolboxPluginsAutomatically?.forced == true)
                add(LockedSetting.UpdateToolboxPluginsAutomatically)
            if (settings.sendAnonymousUserStatistics?.forced == true)
                add(LockedSetting.SendStatistics)
        }
    }

    /**
     * An active account with nothing stored gets a default EnterpriseToolboxSettings, so the
     * result is null only when there is no account.
     */
    private suspend fun settingsForAccount(account: ToolboxEnterpriseAccount?): EnterpriseToolboxSettings? = if (account == null)
        null
    else
        enterpriseToolboxSettingsStorage.getSettings() ?: EnterpriseToolboxSettings()

    override fun applySettings(settings: EnterpriseToolboxSettings) {
        coroutineScope.launch {
            // The previously applied values are read before this call saves the new ones further
            // down, so each comparison sees the last pushed state.
            val appliedSettings = enterpriseToolboxSettingsStorage.getSettings()
            settingsManager.updateSettings { selfSettings ->
                var updatedSelfSettings = selfSettings
                // only update the value if it is forced or it has not been previously set or its value has changed
                settings.updateToolboxAutomatically?.let {
                    // Example: if stored true and incoming true, not forced, the value is skipped
                    // and a local change by the user survives. If incoming is false, it is
                    // written. With nothing stored, the null comparison always writes.
                    if (it.forced || appliedSettings?.updateToolboxAutomatically?.value != it.value)
                        updatedSelfSettings =
                            updatedSelfSettings.copy(update = updatedSelfSettings.update.copy(installAutomatically = it.value))
                }
                settings.updateToolsAutomatically?.let {
                    if (it.forced || appliedSettings?.updateToolsAutomatically?.value != it.value)
                        updatedSelfSettings =
                            updatedSelfSettings.copy(tools = updatedSelfSettings.tools.copy(updateAllAutomatically = it.value))
                }
                settings.sendAnonymousUserStatistics?.let {
                    if (it.forced || appliedSettings?.sendAnonymousUserStatistics?.value != it.value)
                        updatedSelfSettings =
                            updatedSelfSettings.copy(statistics = updatedSelfSettings.statistics.copy(enabled = it.value))
                }
                settings.updateToolboxPluginsAutomatically?.let {
                    if (it.forced || appliedSettings?.updateToolboxPluginsAutomatically?.value != it.value)
                        updatedSelfSettings =
                            updatedSelfSettings.copy(plugins = updatedSelfSettings.plugins.copy(updateToolboxPluginsAutomatically = it.value))
                }
                settings.multiWindowMode?.let {
                    if (it.forced || appliedSettings?.multiWindowMode?.value != it.value)
                        updatedSelfSettings =
                            updatedSelfSettings.copy(internal = updatedSelfSettings.internal.copy(multiWindowMode = it.value))
                }
                // This block has no null check because the setting is non-null. A null inner value
                // clears all three header fields together.
                if (settings.dynamicCustomHeadersSettings.forced || appliedSettings?.dynamicCustomHeadersSettings?.value != settings.dynamicCustomHeadersSettings.value) {
                    updatedSelfSettings = updatedSelfSettings.copy(
                        advanced = updatedSelfSettings.advanced.copy(
                            dynamicCustomHeadersGeneratorPath = settings.dynamicCustomHeadersSettings.value?.generatorPath,
                            dynamicCustomHeadersUnauthorizedResponseHeader = settings.dynamicCustomHeadersSettings.value?.unauthorizedResponseHeaderName,
                            dynamicCustomHeadersUnauthorizedResponseHeaderValue = settings.dynamicCustomHeadersSettings.value?.unauthorizedResponseHeaderValue,
                        )
                    )
                }

                updatedSelfSettings
            }
            // Saving comes after the local update so the next applySettings compares against
            // exactly these values.
            enterpriseToolboxSettingsStorage.saveSettings(settings)
            // Publishing here also recomputes lockedSettings through the map above.
            _settings.value = settings
        }
    }
}
