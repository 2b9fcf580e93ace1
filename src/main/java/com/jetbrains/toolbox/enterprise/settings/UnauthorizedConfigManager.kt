/*
 * Publishes the current unauthorized-mode settings as observable state, which may be null.
 */
package com.jetbrains.toolbox.enterprise.settings

import kotlinx.coroutines.flow.StateFlow

interface UnauthorizedConfigManager {
  val state: StateFlow<UnauthorizedConfigState?>
}
