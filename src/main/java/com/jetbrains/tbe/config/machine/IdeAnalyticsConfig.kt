/*
 * Holds the IDE analytics switch, built from factory data.
 */
package com.jetbrains.tbe.config.machine

data class IdeAnalyticsConfig(
  val enabled: Boolean,
) {
  constructor(data: TbeMachineConfigFactory.IdeAnalyticsConfigData) : this(
    enabled = data.enabled,
  )
}
