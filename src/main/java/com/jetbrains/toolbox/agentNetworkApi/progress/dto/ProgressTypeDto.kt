/*
 * Wire form of how a progress indicator is shown.
 */
package com.jetbrains.toolbox.agentNetworkApi.progress.dto

import kotlinx.serialization.Serializable

@Serializable
enum class ProgressTypeDto {
  HIDDEN,
  INDETERMINATE,
  NORMAL,
}
