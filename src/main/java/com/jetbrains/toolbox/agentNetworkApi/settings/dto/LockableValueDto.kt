package com.jetbrains.toolbox.agentNetworkApi.settings.dto

import kotlinx.serialization.Serializable

/**
 * A setting value together with whether an administrator locked it.
 */
@Serializable
data class LockableValueDto<T>(
  val value: T,
  val isLocked: Boolean,
)
