package com.jetbrains.toolbox.enterprise.settings

import kotlinx.coroutines.flow.StateFlow

/**
 * The Toolbox settings the IDE Services server sets for this machine; null while none are known.
 */
interface EnterpriseToolboxSettingsProvider {
  val settings: StateFlow<EnterpriseToolboxSettings?>
}
