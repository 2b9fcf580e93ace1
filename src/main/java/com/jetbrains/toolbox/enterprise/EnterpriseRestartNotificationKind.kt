package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

/**
 * How an IDE is asked to restart for the organization's settings: [DEFAULT] lets the user choose
 * when, [FORCE_RESTART] when the settings are enforced.
 */
@Serializable
enum class EnterpriseRestartNotificationKind {
  DEFAULT,
  FORCE_RESTART,
}
