/*
 * Exposes the remote proxy settings to the settings UI as a state flow and writes each field edit
 * back to the settings service. Reads go one way: every settings emission is mapped to a new Proxy
 * view state and shared eagerly on the publish scope. Writes go the other way: each change handler
 * launches a service setter on the env scope, so an edit reaches the UI only when the service
 * emits again. Features the remote side lacks throw when called.
 */
package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.ProxyDto
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import com.jetbrains.toolbox.gateway.config.RemoteProxyPasswordStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class RemoteProxySettingsViewModel(
  private val settingsService: SettingsService,
  private val envCoroutineScope: CoroutineScope,
  private val publishCoroutineScope: CoroutineScope,
  private val proxyPasswordStore: RemoteProxyPasswordStore,
) : SettingsViewModel.Proxy {

  /**
   * Holds null until the first settings emission. The password is always blank, enabled is always
   * true and status is NotChecked. A port of 0 is shown as an empty field.
   */
  override val state: StateFlow<SettingsViewState.Proxy?> = settingsService.getSettings().map { p ->
      SettingsViewState.Proxy(
        availableTypes = SettingsViewState.Proxy.Type.entries,
        type = p.proxy.type.toProxyType(),
        configurationUrl = p.proxy.configurationUrl,
        host = p.proxy.host,
        port = if (p.proxy.port == 0) "" else p.proxy.port.toString(),
        username = p.proxy.username,
        password = "",
        enabled = true,
        systemProxySettingsAvailable = false,
        status = SettingsViewState.Proxy.ConnectionStatus.NotChecked,
      )
    }.stateIn(publishCoroutineScope, SharingStarted.Eagerly, null)

  override fun onProxyTypeChange(value: SettingsViewState.Proxy.Type) {
    launchInEnvScope {
      // toDto maps each view type to the DTO constant of the same name.
      val newType = value.toDto()
      settingsService.setProxyType(newType)
    }
  }

  override fun onConfigurationUrlChange(value: String) {
    launchInEnvScope {
      settingsService.setProxyConfigurationUrl(value)
    }
  }

  override fun onHostChange(value: String) {
    launchInEnvScope {
      settingsService.setProxyHost(value)
    }
  }

  override fun onPortChange(value: String) {
    launchInEnvScope {
      // Empty or non-numeric input is stored as 0. For example, "80a" becomes 0, and the state
      // then shows it back as an empty field.
      val newValue = value.toIntOrNull() ?: 0
      settingsService.setProxyPort(newValue)
    }
  }

  override fun onUsernameChange(value: String) {
    launchInEnvScope {
      settingsService.setProxyUsername(value)
    }
  }

  override fun onPasswordChange(value: String) {
    launchInEnvScope {
      // The store publish runs as its own coroutine on the publish scope. It is not awaited, so it
      // has no set order relative to the settings write below.
      publishCoroutineScope.launch {
        proxyPasswordStore.publishProxyPassword(value)
      }

      settingsService.setProxyPassword(value)
    }
  }

  /**
   * Throws at once via methodIsNotSupported.
   */
  override fun openSystemProxySettings() = methodIsNotSupported()

  override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
    // do nothing
  }

  override fun loadPasswordOnce() = methodIsNotSupported()

  override suspend fun <T> testConnection(testCall: suspend () -> T) = methodIsNotSupported()

  /**
   * error() throws IllegalStateException. The Nothing return type lets each unsupported override
   * use this call as its whole body.
   */
  private fun methodIsNotSupported(): Nothing = error("method is not supported")

  /**
   * The caller never waits for the block. The order in which successive edits run depends on the
   * env scope's dispatcher.
   */
  private fun launchInEnvScope(block: suspend CoroutineScope.() -> Unit) {
    envCoroutineScope.launch(block = block)
  }

  /**
   * The when is exhaustive over the enum, so a new type added on either side fails to compile
   * until it is mapped. toProxyType is the inverse mapping.
   */
  private fun SettingsViewState.Proxy.Type.toDto(): ProxyDto.Type {
    return when (this) {
      SettingsViewState.Proxy.Type.Disabled -> ProxyDto.Type.Disabled
      SettingsViewState.Proxy.Type.System -> ProxyDto.Type.System
      SettingsViewState.Proxy.Type.Automatic -> ProxyDto.Type.Automatic
      SettingsViewState.Proxy.Type.HTTP -> ProxyDto.Type.HTTP
      SettingsViewState.Proxy.Type.SOCKS -> ProxyDto.Type.SOCKS
    }
  }

  private fun ProxyDto.Type.toProxyType(): SettingsViewState.Proxy.Type {
    return when (this) {
      ProxyDto.Type.Disabled -> SettingsViewState.Proxy.Type.Disabled
      ProxyDto.Type.System -> SettingsViewState.Proxy.Type.System
      ProxyDto.Type.Automatic -> SettingsViewState.Proxy.Type.Automatic
      ProxyDto.Type.HTTP -> SettingsViewState.Proxy.Type.HTTP
      ProxyDto.Type.SOCKS -> SettingsViewState.Proxy.Type.SOCKS
    }
  }
}
