/*
 * Holds the active SSH config path as a StateFlow, starting from the stored setting or from
 * ~/.ssh/config when that setting is blank. A coroutine writes every value back to the store,
 * saving an empty string for the default so later reads fall back to it.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.core.PluginSettingsStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import okio.Path.Companion.toPath

class SshConfigPathProvider(
    private val pluginSettingsStore: PluginSettingsStore,
    scope: CoroutineScope
) {
    private val defaultConfigPath = (System.getProperty("user.home").toPath() / ".ssh" / "config").toString()

    private val _currentConfigPath = MutableStateFlow(getConfigPathFromStore())
    val currentConfigPath: StateFlow<String> = _currentConfigPath.asStateFlow()

    init {
        scope.launch {
            // The initial value is collected too, so the store is written once at startup.
            _currentConfigPath.collect {
                // persist user configPath changes in settingsStore
                if (it != defaultConfigPath) {
                    pluginSettingsStore["configPath"] = it
                } else {
                    // reset the store if the configPath got back to default
                    pluginSettingsStore["configPath"] = ""
                }
            }
        }
    }

    private fun getConfigPathFromStore() = pluginSettingsStore.get("configPath").orEmpty()
        .ifBlank { defaultConfigPath }

    /**
     * StateFlow skips a value equal to the current one, so the store is not rewritten.
     */
    fun setConfigPath(configPath: String) {
        _currentConfigPath.value = configPath
    }
}
