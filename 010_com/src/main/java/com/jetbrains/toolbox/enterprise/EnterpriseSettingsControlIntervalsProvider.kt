package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlin.time.Duration

/**
 * How often the enterprise settings are refreshed and the forced settings re-checked, as the server's Toolbox settings
 * give them; null while either interval is unknown, which keeps the settings control stopped.
 */
class EnterpriseSettingsControlIntervalsProvider(
  private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
) {
  data class Intervals(val settingsRefreshInterval: Duration, val forcedSettingsCheckInterval: Duration)

  val intervals: Flow<Intervals?> = enterpriseToolboxSettingsProvider.settings.map { settings ->
    val refresh = settings?.settingsUpdateInterval?.value ?: return@map null
    val forcedCheck = settings.forcedSettingsUpdateInterval?.value ?: return@map null
    Intervals(refresh, forcedCheck)
  }
}
