/*
 * Holds a serializable restart notification: its kind, caption and details, plus three separate
 * lists of plugin ids.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseRestartNotificationPayload(
  val kind: EnterpriseRestartNotificationKind,
  val caption: String,
  val details: String,
  val requiredPluginIds: List<String>,
  val disabledPluginIds: List<String>,
  val notDisabledPluginIds: List<String>,
)
