package com.jetbrains.toolbox.agentNetworkApi.settings.dto

import kotlinx.serialization.Serializable

/**
 * Why a directory cannot be used as the install location.
 */
@Serializable
enum class DirectoryValidationErrorDto {
  NotDirectory,
  NotExists,
  NotWritable,
}
