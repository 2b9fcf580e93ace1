package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.flow.StateFlow

// Read-only settings view for the UI process; secret setters are ignored.
class FrontendSettingsManager(
  override val settings: StateFlow<SelfSettings>,
) : SettingsManager {
  /**
   * Always throws, because the UI process cannot change settings.
   */
  override fun updateSettings(transform: (SelfSettings) -> SelfSettings) {
    error("Settings are read-only")
  }

  /**
   * Reading throws, but writes are silently dropped so callers that set it do not fail.
   */
  override var proxyPassword: String
    get() = error("Proxy should not be needed in UI process")
    set(value) {
      // Do nothing
    }

  override var apiKeyHeaderValue: String
    get() = error("No API key header in UI process")
    set(value) {
      // Do nothing
    }
}
