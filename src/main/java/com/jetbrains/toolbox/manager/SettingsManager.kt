package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.Signal
import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The app's own settings: the current value, replaced as a whole on every change and saved by the
 * implementation. Work that follows the settings runs in the manager's own scope.
 */
interface SettingsManager : CoroutineScope {
  val settings: MutableStateFlow<SelfSettings>

  /** Fired with the proxy address when the proxy asks for credentials the app does not have. */
  val proxyCredentialsRequired: Signal<String>

  /** The proxy password, kept in the keychain rather than in the settings file. */
  var proxyPassword: String
}
