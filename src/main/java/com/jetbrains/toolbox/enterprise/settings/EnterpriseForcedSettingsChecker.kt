package com.jetbrains.toolbox.enterprise.settings

/**
 * Puts back the settings the organization forces, over whatever the user changed; the settings
 * controller runs every checker after each refresh of the organization's settings.
 */
interface EnterpriseForcedSettingsChecker {
  suspend fun ensureForcedSettingsAreApplied()
}
