package com.jetbrains.toolbox.gateway

import kotlinx.coroutines.flow.StateFlow

/**
 * The remote development providers the application has, each with its environments.
 */
interface DevEnvironmentManager {
  val providers: StateFlow<List<DevEnvironmentProvider>>

  /** Adds a loaded plugin's provider; from then on the manager closes it. */
  fun addProvider(provider: DevEnvironmentProvider)

  /** Drops the provider with [providerId], when there is one, and closes it. */
  fun removeProvider(providerId: DevEnvironmentProviderId)
}
