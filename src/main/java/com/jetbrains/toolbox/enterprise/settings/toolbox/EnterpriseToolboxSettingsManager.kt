package com.jetbrains.toolbox.enterprise.settings.toolbox

import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider

/**
 * Keeps the Toolbox settings the server sent and applies new ones.
 */
interface EnterpriseToolboxSettingsManager : EnterpriseToolboxSettingsProvider {
  fun applySettings(settings: EnterpriseToolboxSettings)
}
