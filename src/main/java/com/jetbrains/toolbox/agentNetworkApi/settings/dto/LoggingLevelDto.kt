/*
 * Serializable logging levels, ordered from TRACE up to OFF.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings.dto

import kotlinx.serialization.Serializable

@Serializable
enum class LoggingLevelDto {
  TRACE,
  DEBUG,
  INFO,
  WARN,
  ERROR,
  OFF,
}
