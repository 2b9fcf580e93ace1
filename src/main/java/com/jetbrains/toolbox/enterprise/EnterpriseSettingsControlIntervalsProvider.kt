package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * How often the enterprise settings are refreshed and the forced settings re-checked, as the server's Toolbox settings
 * give them, each 30 minutes (as the unauthorized config's refresh) while the server gave none; null while no settings
 * are known (no account), which keeps the settings control stopped.
 */
class EnterpriseSettingsControlIntervalsProvider(
  private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
) {
  data class Intervals(val settingsRefreshInterval: Duration, val forcedSettingsCheckInterval: Duration)

  val intervals: Flow<Intervals?> = enterpriseToolboxSettingsProvider.settings.map { settings ->
    settings ?: return@map null
    Intervals(settings.settingsUpdateInterval?.value ?: 30.minutes, settings.forcedSettingsUpdateInterval?.value ?: 30.minutes)
  }
}
