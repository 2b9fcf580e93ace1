/*
 * Serializable verbosity levels for HTTP logging, from None to Body.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings.dto

import kotlinx.serialization.Serializable

@Serializable
enum class HttpLoggingVerbosityDto {
  None,
  Basic,
  Headers,
  Body,
}
