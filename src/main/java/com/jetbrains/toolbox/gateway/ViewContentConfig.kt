package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.remoteDev.SettingsSection
import com.jetbrains.toolbox.api.remoteDev.TabDefinition

/**
 * What the environment's page shows: its tabs and the settings sections it offers, as the plugin's
 * environment declares them.
 */
data class ViewContentConfig(
  val tabs: List<TabDefinition>,
  val availableSettings: Set<SettingsSection>,
)
